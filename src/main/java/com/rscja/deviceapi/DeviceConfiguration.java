/*
 * Holds device-wide facts for the decoders: whether native libraries load, fixed at class
 * initialisation from the VM name, and the device model from Build.
 */
package com.rscja.deviceapi;

import android.os.Build;

public class DeviceConfiguration {

	/**
	 * Whether the decoders load their native libraries. The libraries exist only on the device,
	 * so this is true on Android's runtime alone. Read once, when a decoder class is initialised.
	 */
	public static boolean isLoadLibrary = "Dalvik".equals(System.getProperty("java.vm.name"));

	public static String getModel() {
		return Build.MODEL;
	}
}
