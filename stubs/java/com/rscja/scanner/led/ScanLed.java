package com.rscja.scanner.led;

import android.content.Context;

/**
 * Stand-in for the scan LED (a device, not available here): it has no light, so init, free and
 * blink do nothing.
 */
public class ScanLed {
	public void init(Context context) {
	}

	public void free() {
	}

	public void blink() {
	}
}
