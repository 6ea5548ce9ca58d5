package com.datalogic.iptech.evl.result;

/** Stand-in for the EVL library's decoded result (part of a device's library). */
public class EvlResult {
    public byte[] stringValue;
    public int stringLength;
    public int symbology;
}
