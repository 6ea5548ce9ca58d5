package com.hsm.barcode;

/** Stand-in for the Honeywell engine library's decode window (part of a device's library). */
public class DecodeWindowing {
    public static class DecodeWindow {
    }
}
