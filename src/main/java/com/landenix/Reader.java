package com.landenix;

/**
 * Smart-card reader as DL_CPU_Command drives it: reset, APDU exchange and power-down per slot.
 * The reader's link and frame protocol belong to the subclass the caller hands in; the tree's
 * GATT transport, ReaderAndroidBLE, is left out of the build (see README).
 */
public abstract class Reader {

	/** Powers the card in the slot and returns its ATR as hex text, "" when no card answers. */
	public abstract String smartCardReset(int slot, int mode);

	/** Sends an APDU given as hex text and returns the card's reply with its status word. */
	public abstract String smartCardCommand(int slot, String apdu);

	public abstract int smartCardPowerDown(int slot);
}
