package com.idata.scanner.decoder;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iData scan engine's library (a device, not available here); its obfuscated
 * names are kept. hold() puts a code before the scanner. A running scan reads it once and posts
 * message 4080 (length, symbology, bytes) to the handler the decoder handed in; an empty code is
 * one the engine could not read (length 0). With nothing held the engine keeps scanning until d().
 */
public class b {
	private static byte[] held = null;
	private static int heldSymbology;
	private static b scanning = null;

	/** The engine's parameters. */
	public static final Settings g = new Settings();

	private final Handler handler;
	private boolean opened = false;

	public b(Context context, Handler handler) {
		this.handler = handler;
	}

	/** Puts a code before the scanner, or takes it away with null. */
	public static synchronized void hold(byte[] code, int symbology) {
		held = code;
		heldSymbology = symbology;
		if (scanning != null && code != null) {
			scanning.read();
		}
	}

	/** Opens the engine. */
	public synchronized boolean b() {
		opened = true;
		return true;
	}

	/** Closes the engine. */
	public synchronized void a() {
		d();
		opened = false;
	}

	/** Starts a scan; false while the engine is closed. */
	public boolean c() {
		synchronized (b.class) {
			if (!opened) {
				return false;
			}
			scanning = this;
			if (held != null) {
				read();
			}
			return true;
		}
	}

	/** Stops the scan. */
	public void d() {
		synchronized (b.class) {
			if (scanning == this) {
				scanning = null;
			}
		}
	}

	private void read() {
		scanning = null;
		handler.obtainMessage(4080, held.length, heldSymbology, held.clone()).sendToTarget();
	}

	public static class Settings {
		private final Map<Integer, Integer> values = new HashMap<>();

		/** 0 when set. */
		public synchronized int setProperty(int num, int value) {
			values.put(num, value);
			return 0;
		}

		/** The value set, else the default handed in. */
		public synchronized int getProperty(int num, int defaultValue) {
			Integer value = values.get(num);
			return value == null ? defaultValue : value;
		}
	}
}
