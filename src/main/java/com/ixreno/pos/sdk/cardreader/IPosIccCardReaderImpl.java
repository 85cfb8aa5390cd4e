/*
 * Declares an empty class; the ICC reader only checks its instance against null.
 */
package com.ixreno.pos.sdk.cardreader;

public class IPosIccCardReaderImpl {
}
