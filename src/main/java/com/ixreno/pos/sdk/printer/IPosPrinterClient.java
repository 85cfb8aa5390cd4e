/*
 * Declares an empty printer-client class with no fields or methods.
 */
package com.ixreno.pos.sdk.printer;

public class IPosPrinterClient {
}
