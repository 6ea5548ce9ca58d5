/*
 * Wraps Android's Log with one process-wide switch that gates debug output only.
 */
package com.rscja.utility;

import android.util.Log;

/**
 * Log output of the barcode library. Debug messages appear only while debugging is switched on.
 */
public class LogUtility {
	/**
	 * Static, so setDebug changes debug logging for every caller at once.
	 */
	private static boolean debug = false;

	public static boolean isDebug() {
		return debug;
	}

	public static void setDebug(boolean debug) {
		LogUtility.debug = debug;
	}

	public static void myLogDebug(String tag, String msg) {
		if (debug) {
			Log.d(tag, msg);
		}
	}

	/**
	 * Info and error messages ignore the debug switch and are always logged.
	 */
	public static void myLogInfo(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void myLogErr(String tag, String msg) {
		Log.e(tag, msg);
	}
}
