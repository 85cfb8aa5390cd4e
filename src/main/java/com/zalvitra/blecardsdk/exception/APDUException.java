/*
 * Checked exception that carries, besides its message, the apdu and response strings passed to its
 * constructor, both readable through getters.
 */
package com.zalvitra.blecardsdk.exception;

public class APDUException extends Exception {
    private String apdu;
    private String response;

    public String getApdu() {
        return apdu;
    }

    public String getResponse() {
        return response;
    }

    public APDUException(String message, String apdu, String response) {
        super(message);
        this.apdu = apdu;
        this.response = response;
    }
}
