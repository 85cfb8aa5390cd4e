/*
 * Checked exception that carries only a message.
 */
package com.zalvitra.blecardsdk.exception;

public class ReaderException extends Exception {
    public ReaderException(String message) {
        super(message);
    }
}
