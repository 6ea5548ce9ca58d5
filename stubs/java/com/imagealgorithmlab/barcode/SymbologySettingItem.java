package com.imagealgorithmlab.barcode;

/** Stand-in for the CoAsia engine library's symbology switch (part of a device's library). */
public class SymbologySettingItem {
    private final String name;
    private final int value;

    public SymbologySettingItem(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }
}
