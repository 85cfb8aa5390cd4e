package cardreader;

/**
 * A card in the slot of the BLE card reader stand-in (BleCardReader): powered up by reset, then
 * spoken to in command APDUs.
 */
public interface Card {

    /** Powers the card up; answers its ATR. */
    byte[] reset();

    /** One command APDU; answers the response data followed by SW1 SW2. */
    byte[] transmit(byte[] apdu);
}
