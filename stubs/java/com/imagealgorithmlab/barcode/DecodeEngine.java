package com.imagealgorithmlab.barcode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the CoAsia engine library's symbology switches (part of a device's library): it
 * lists the symbologies switched so far, 1 on and 0 off.
 */
public class DecodeEngine {
    private static final Map<String, Integer> symbologies = new LinkedHashMap<>();

    public interface RegisterCallback {
        void registerStatus(boolean registered);
    }

    public static synchronized SymbologySettingItem[] getSymbologyList() {
        return symbologies.entrySet().stream()
                .map(e -> new SymbologySettingItem(e.getKey(), e.getValue()))
                .toArray(SymbologySettingItem[]::new);
    }

    public static synchronized boolean setSymbologyOn(String name) {
        symbologies.put(name, 1);
        return true;
    }

    public static synchronized boolean setSymbologyOff(String name) {
        symbologies.put(name, 0);
        return true;
    }
}
