package com.rscja.scanner.led;

/**
 * Stand-in for the device's scan LED service (a device, not available here): hands out one LED.
 */
public class ScanLedManage {
	private static ScanLedManage scanLedManage = new ScanLedManage();
	private ScanLed scanLed = new ScanLed();

	public static ScanLedManage getInstance() {
		return scanLedManage;
	}

	public ScanLed getScanLed() {
		return scanLed;
	}
}
