/*
 * Static-only logger: log() builds a fresh stack trace, where index 1 is log's caller, and writes
 * that caller's class, method and line at debug level.
 */
package com.obvario.smartcardio;

import android.util.Log;

/**
 * Debug logging of the reader library. The calls carry no message, so each one logs the place it
 * was made from, and only while debug logging is on for the tag (adb shell setprop
 * log.tag.smartcardio DEBUG).
 */
final class DebugLog
{
	private static final String TAG = "smartcardio";

	private DebugLog() {
	}

	static void log() {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			StackTraceElement caller = new Throwable().getStackTrace()[1];
			Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + ":"
					+ caller.getLineNumber());
		}
	}
}
