package com.valteren.bluetoothlesdk;

/**
 * The reader service as DL_CPU_Command and CardToolsM1 drive it. Its BLE link and frame protocol
 * belong to the implementation the caller hands in; the tree holds none.
 */
public abstract class PlkBleService {

	/** Resets the card and returns its ATR as hex text, "" when no card answers. */
	public abstract String resetDevice();

	/** Sends an APDU given as hex text and returns the card's reply with its status word. */
	public abstract String transmitDataSync(String apdu);

	/** Sends a reader command given as hex text and returns the raw reply. */
	public abstract String transmitDataSyncRaw(String command) throws PlkException;
}
