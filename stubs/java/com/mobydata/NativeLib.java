package com.mobydata;

import android.content.Context;

import com.datalogic.iptech.evl.EvlManager;

import java.io.File;

/**
 * Stand-in for the MobyData engine's native helper (a device's library, not available here). It
 * switches the EVL engine stand-in's scanning on and off, and takes the engine's low-level
 * resources from a folder that exists. Calls answer 1 for success.
 */
public class NativeLib {

    public int scanEnable() {
        EvlManager.getEvlInstance().setScanEnabled(true);
        return 1;
    }

    public int scanDisable() {
        EvlManager.getEvlInstance().setScanEnabled(false);
        return 1;
    }

    public int SetLowLevelResourcesToEVL(Context context, String lowLevelResourcesPath, String prefix) {
        return new File(lowLevelResourcesPath).isDirectory() ? 1 : 0;
    }
}
