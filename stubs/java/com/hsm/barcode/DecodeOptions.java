package com.hsm.barcode;

/** Stand-in for the Honeywell engine library's decode options (part of a device's library). */
public class DecodeOptions {
}
