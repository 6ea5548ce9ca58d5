package com.hsm.barcode;

/**
 * Stand-in for the Honeywell engine library's imager description (part of a device's library);
 * the stand-in engine has no imager, so all stay 0.
 */
public class ImagerProperties {
    public int FirmwareEngineID;
    public int Columns;
    public int Rows;
    public int AimerType;
    public int Optics;
}
