package com.hsm.barcode;

/** Stand-in for the Honeywell engine library's symbology settings (part of a device's library). */
public class SymbologyConfig {
    public int Flags;
    public int Mask;
    public int MaxLength;
    public int MinLength;
}
