package tech.belnevex.core.utils.detection;

/**
 * Hears what RunningEnvCheckUtil.checkIsRunningInEmulator found when it finds an emulator.
 */
public interface EmulatorCheckCallback {

    /** The emulator's signs, e.g. "hardware=goldfish, file=/dev/qemu_pipe". */
    void findEmulator(String emulatorInfo);
}
