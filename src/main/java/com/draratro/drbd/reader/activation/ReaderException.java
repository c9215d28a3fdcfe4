/*
 * Checked exception with two constructors: one with no arguments, and one that carries a message
 * and a cause.
 */
package com.draratro.drbd.reader.activation;

public final class ReaderException extends Exception {
    public ReaderException() {
        super();
    }

    public ReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
