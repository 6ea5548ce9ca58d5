package com.newland.scan;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Newland scan engine (a device, not available here). hold() puts a code before
 * the scanner. A running decode reads it once and hands its bytes and symbology to the listener
 * given to open(), then stops; with nothing held it keeps decoding until stopDecode().
 */
public class ScanEngine {
	public interface DecodeListener {
		void onDecoded(byte[] data, int symbology);
	}

	private static byte[] held = null;
	private static int heldSymbology;
	private static ScanEngine decoding = null;

	private final Map<Integer, Integer> parameters = new HashMap<>();
	private DecodeListener listener = null;

	/** Puts a code before the scanner, or takes it away with null. */
	public static synchronized void hold(byte[] code, int symbology) {
		held = code;
		heldSymbology = symbology;
		if (decoding != null && code != null) {
			decoding.read();
		}
	}

	public boolean open(DecodeListener listener) {
		synchronized (ScanEngine.class) {
			this.listener = listener;
			return true;
		}
	}

	public void close() {
		synchronized (ScanEngine.class) {
			stopDecode();
			listener = null;
		}
	}

	/** False while the engine is closed. */
	public boolean startDecode() {
		synchronized (ScanEngine.class) {
			if (listener == null) {
				return false;
			}
			decoding = this;
			if (held != null) {
				read();
			}
			return true;
		}
	}

	public void stopDecode() {
		synchronized (ScanEngine.class) {
			if (decoding == this) {
				decoding = null;
			}
		}
	}

	private void read() {
		decoding = null;
		listener.onDecoded(held.clone(), heldSymbology);
	}

	/** 0 when set. */
	public synchronized int setParameter(int num, int value) {
		parameters.put(num, value);
		return 0;
	}

	/** -1 for a parameter never set. */
	public synchronized int getParameter(int num) {
		Integer value = parameters.get(num);
		return value == null ? -1 : value;
	}
}
