package com.hsm.barcode;

/**
 * Stand-in for the Honeywell engine library's listener (part of a device's library): the engine
 * asks it while decoding whether to go on.
 */
public interface DecoderListener {
    boolean onKeepGoingCallback();

    boolean onMultiReadCallback();
}
