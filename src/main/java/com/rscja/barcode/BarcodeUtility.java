/*
 * Stateless client that turns each method call into one broadcast command for another app. Nothing
 * comes back, so a caller cannot tell whether the app received or applied a setting. send builds
 * the intent and converts every value to text with String.valueOf: the enum goes as its name,
 * booleans as true or false, numbers in decimal, and a null string as the text null. The singleton
 * is created eagerly and holds no state, so every caller shares it.
 */
package com.rscja.barcode;

import android.content.Context;
import android.content.Intent;

import com.rscja.utility.LogUtility;

/**
 * Client of the keyboard-emulator app, a separate program that owns the scan engine. Each call
 * sends that setting or command to the app as one broadcast: action ACTION_COMMAND, the command
 * under EXTRA_COMMAND and its values, as text, under EXTRA_VALUES. Calls without a context are
 * dropped.
 */
public class BarcodeUtility {
	static String TAG = "BarcodeUtility";

	public static final String ACTION_COMMAND = "com.rscja.barcode.keyboardemulator.COMMAND";
	public static final String EXTRA_COMMAND = "command";
	public static final String EXTRA_VALUES = "values";

	private static BarcodeUtility barcodeUtility = new BarcodeUtility();

	public enum ModuleType {
		BARCODE_2D
	}

	private BarcodeUtility() {
	}

	public static BarcodeUtility getInstance() {
		return barcodeUtility;
	}

	/**
	 * Varargs keep the value count per command: open sends one value, and setScanResultBroadcast
	 * sends two, action then key, in that order.
	 */
	private void send(Context context, String command, Object... values) {
		// A null context is only logged at debug level, so the command is lost without any error
		// reaching the caller.
		if (context == null) {
			LogUtility.myLogDebug(TAG, command + " context == null");
			return;
		}
		// Values always travel as a String array, even a single one. For example,
		// setScanOutTime(context, 5) sends the command setScanOutTime with values {"5"}.
		String[] texts = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			texts[i] = String.valueOf(values[i]);
		}
		Intent intent = new Intent(ACTION_COMMAND);
		intent.putExtra(EXTRA_COMMAND, command);
		intent.putExtra(EXTRA_VALUES, texts);
		// sendBroadcast returns before the app handles the command, so a startScan sent right
		// after some settings gives no sign that they were applied.
		context.sendBroadcast(intent);
	}

	/** Switches the app's module on. */
	public void open(Context context, ModuleType moduleType) {
		send(context, "open", moduleType);
	}

	public void close(Context context, ModuleType moduleType) {
		send(context, "close", moduleType);
	}

	/** Starts one scan. */
	public void startScan(Context context, ModuleType moduleType) {
		send(context, "startScan", moduleType);
	}

	public void stopScan(Context context, ModuleType moduleType) {
		send(context, "stopScan", moduleType);
	}

	/** The app reports each result as a broadcast with this action, the text under this key. */
	public void setScanResultBroadcast(Context context, String action, String key) {
		send(context, "setScanResultBroadcast", action, key);
	}

	/** Whether failed scans are reported too. */
	public void setScanFailureBroadcast(Context context, boolean enable) {
		send(context, "setScanFailureBroadcast", enable);
	}

	public void setReleaseScan(Context context, boolean enable) {
		send(context, "setReleaseScan", enable);
	}

	public void enablePlaySuccessSound(Context context, boolean enable) {
		send(context, "enablePlaySuccessSound", enable);
	}

	public void enablePlayFailureSound(Context context, boolean enable) {
		send(context, "enablePlayFailureSound", enable);
	}

	public void enableVibrate(Context context, boolean enable) {
		send(context, "enableVibrate", enable);
	}

	/** How results are output; 2 is the broadcast. */
	public void setOutputMode(Context context, int mode) {
		send(context, "setOutputMode", mode);
	}

	public void enableEnter(Context context, boolean enable) {
		send(context, "enableEnter", enable);
	}

	public void enableTAB(Context context, boolean enable) {
		send(context, "enableTAB", enable);
	}

	public void setBarcodeEncodingFormat(Context context, int format) {
		send(context, "setBarcodeEncodingFormat", format);
	}

	public void setPrefix(Context context, String prefix) {
		send(context, "setPrefix", prefix);
	}

	public void setSuffix(Context context, String suffix) {
		send(context, "setSuffix", suffix);
	}

	/**
	 * The count is sent as decimal text, and its range is not checked here.
	 */
	public void interceptTrimLeft(Context context, int count) {
		send(context, "interceptTrimLeft", count);
	}

	public void interceptTrimRight(Context context, int count) {
		send(context, "interceptTrimRight", count);
	}

	public void filterCharacter(Context context, String chars) {
		send(context, "filterCharacter", chars);
	}

	public void enableContinuousScan(Context context, boolean enable) {
		send(context, "enableContinuousScan", enable);
	}

	/** The scan timeout in seconds. */
	public void setScanOutTime(Context context, int seconds) {
		send(context, "setScanOutTime", seconds);
	}

	/** Sets a parameter of the app's Zebra engine. */
	public void setParam_zebra(Context context, int paramNum, int paramVal) {
		send(context, "setParam_zebra", paramNum, paramVal);
	}
}
