/*
 * Wraps one GATT service's write and notify characteristics for a ServiceManager. enableNotify
 * resolves both through the manager and turns on notifications, waiting for the descriptor
 * acknowledgement; write then uses the characteristic it cached. GATT events enter through the two
 * dispatch methods, which claim an event only when its UUID matches and forward it to the
 * listener.
 */
package com.zalvitra.blecardsdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

class CharacteristicChannel {
    /**
     * Subclasses assign these three UUIDs in their constructors; here they stay null, and
     * findService returns null for a null service UUID.
     */
    public UUID serviceUuid;
    public UUID writeUuid;
    public UUID notifyUuid;
    private DataListener listener;
    private ServiceManager manager;
    /**
     * Lets a repeated enableNotify skip the descriptor write; disableNotify clears it.
     */
    private boolean notifyEnabled = false;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;

    public CharacteristicChannel(ServiceManager manager) {
        this.manager = manager;
    }

    /**
     * Renders each byte as two uppercase hex digits with no separators, e.g. {0x0A, 0xFF} gives
     * "0AFF"; masking with 255 keeps negative bytes from sign-extending to eight digits.
     */
    public static String toHex(byte[] bin) {
        StringBuffer strbuf = new StringBuffer(bin.length);

        for(int i = 0; i < bin.length; ++i) {
            String shex = Integer.toHexString(bin[i] & 255);
            if(shex.length() < 2) {
                strbuf.append(0);
            }

            strbuf.append(shex.toUpperCase());
        }

        return strbuf.toString();
    }

    /**
     * Same encoding with one space between bytes and none at the end, e.g. "0A FF".
     */
    public static String toHexWithSpaces(byte[] bin) {
        StringBuffer strbuf = new StringBuffer(bin.length);

        for(int i = 0; i < bin.length; ++i) {
            String shex = Integer.toHexString(bin[i] & 255);
            if(shex.length() < 2) {
                strbuf.append(0);
            }

            strbuf.append(shex.toUpperCase());
            if(i < bin.length - 1) {
                strbuf.append(" ");
            }
        }

        return strbuf.toString();
    }

    public final void setListener(DataListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false at the first missing service, characteristic or descriptor, or at a failed
     * manager call. Characteristics are looked up again on every call, but notification setup runs
     * only until it first succeeds.
     */
    public final boolean enableNotify() {
        BluetoothGattService gattService = this.manager.findService(this.serviceUuid);
        if(gattService == null) {
            return false;
        } else {
            this.writeCharacteristic = gattService.getCharacteristic(this.writeUuid);
            if(this.writeCharacteristic == null) {
                return false;
            } else {
                this.notifyCharacteristic = gattService.getCharacteristic(this.notifyUuid);
                if(this.notifyCharacteristic == null) {
                    return false;
                } else {
                    if(!this.notifyEnabled) {
                        if(!this.manager.setNotification(this.notifyCharacteristic, true)) {
                            return false;
                        }

                        BluetoothGattDescriptor desc = this.notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
                        if(desc == null) {
                            return false;
                        }

                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if(!this.manager.enableNotificationAndWait(this.notifyCharacteristic, desc)) {
                            return false;
                        }

                        this.notifyEnabled = true;
                    }

                    return true;
                }
            }
        }
    }

    /**
     * Returns true whenever the UUID is this channel's write characteristic, even with no listener
     * set, so the caller stops searching other channels.
     */
    public final boolean dispatchWriteComplete(UUID characteristicUuid) {
        if(!characteristicUuid.equals(this.writeUuid)) {
            return false;
        } else {
            if(this.listener != null) {
                this.listener.onWriteComplete();
            }

            return true;
        }
    }

    public final boolean dispatchNotify(UUID characteristicUuid,byte[] value) {
        if(!characteristicUuid.equals(this.notifyUuid)) {
            return false;
        } else {
            if(this.listener != null) {
                this.listener.onData(value);
            }

            return true;
        }
    }

    /**
     * Uses the characteristic cached by enableNotify; before that call it is null and the manager
     * returns false.
     */
    public final boolean write(byte[] value) {
        return this.manager.writeCharacteristic(this.writeCharacteristic, value);
    }

    public final void disableNotify() {
        this.manager.setNotification(this.notifyCharacteristic, false);
        this.notifyEnabled = false;
    }
}
