package com.imagealgorithmlab.barcode;

/** Stand-in for the CoAsia engine library's decoded symbol (part of a device's library). */
public class SymbologyData {
    private final byte[] bytes;
    private final int code;
    private final int decodeTime;

    public SymbologyData(byte[] bytes, int code, int decodeTime) {
        this.bytes = bytes;
        this.code = code;
        this.decodeTime = decodeTime;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getByteCount() {
        return bytes.length;
    }

    public int getCode() {
        return code;
    }

    public int getDecodeTime() {
        return decodeTime;
    }

    /** The stand-in names a symbology by its code. */
    public String getName() {
        return String.valueOf(code);
    }

    public String getData() {
        return new String(bytes);
    }
}
