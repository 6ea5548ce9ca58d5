package com.zebra.adc.decoder;

import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.SymbologyConfig;

/**
 * Stand-in for the engine library's symbology helper (part of a device's library, not available
 * here): it hands a symbology's settings to the Honeywell engine stand-in.
 */
public class SymbologyConfiguration {

    /** The symbologies; the stand-in engine keeps one set of settings for them all. */
    public enum BarcodeSymbologyID {
    }

    /** True when the engine took the settings. */
    public boolean SetSymbologySettings(Decoder decoder, BarcodeSymbologyID symbologyID, SymbologyConfig config) {
        try {
            decoder.setSymbologyConfig(config);
            return true;
        } catch (DecoderException e) {
            return false;
        }
    }
}
