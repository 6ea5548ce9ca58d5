package com.datalogic.iptech.evl.utils;

/** Stand-in for the EVL library's error (part of a device's library). */
public class EVLException extends Exception {
    public EVLException(String message) {
        super(message);
    }
}
