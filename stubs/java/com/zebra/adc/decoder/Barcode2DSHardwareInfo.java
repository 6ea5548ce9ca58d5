package com.zebra.adc.decoder;

/**
 * Stand-in for the device's scan-engine information (a device, not available here). It reports the
 * manufacturer it is set to, "" until then; there is no engine type or Zebra engine suffix to
 * report on this host.
 */
public class Barcode2DSHardwareInfo {
	private static String manufactor = "";

	public static void setCurrentHardwareManufactor(String manufactor) {
		Barcode2DSHardwareInfo.manufactor = manufactor;
	}

	public static String getCurrentHardwareManufactor() {
		return manufactor;
	}

	public static String getCurrentHardwareType() {
		return "";
	}

	public static String getCurrent_zebra_engine_suffix() {
		return "";
	}
}
