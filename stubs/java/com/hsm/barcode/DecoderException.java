package com.hsm.barcode;

/**
 * Stand-in for the Honeywell engine library's error (part of a device's library, not available
 * here): 5 timeout, 6 no image, 11 cancelled, 1 engine not connected.
 */
public class DecoderException extends Exception {
    private final int errorCode;

    public DecoderException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
