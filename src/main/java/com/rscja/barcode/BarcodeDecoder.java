/*
 * Abstract base that subclasses implement for opening, closing, scanning, the callback and the
 * timeout; only the open flag lives here. Subclasses set the flag with setOpen after opening or
 * closing, and any thread may read it through isOpen. setParameter and getDecoderSVersionInfo are
 * defaults that a subclass may override.
 */
package com.rscja.barcode;

import android.content.Context;

import com.rscja.deviceapi.entity.BarcodeEntity;

/**
 * Base of the 2D decoders. Each decoder keeps its own callback and singleton; this class holds the
 * open flag, read by the decoders' worker threads too.
 */
public abstract class BarcodeDecoder {

	private volatile boolean open = false;

	public interface DecodeCallback {
		void onDecodeComplete(BarcodeEntity barcodeEntity);
	}

	public abstract boolean open(Context context);

	public abstract void close();

	public abstract boolean startScan();

	public abstract void stopScan();

	public abstract void setDecodeCallback(DecodeCallback decodeCallback);

	public abstract void setTimeOut(int timeOut);

	/**
	 * Decoders without settable parameters refuse every parameter.
	 */
	public boolean setParameter(int paramNum, int paramVal) {
		return false;
	}

	/**
	 * Empty for decoders that report no version.
	 */
	public String getDecoderSVersionInfo() {
		return "";
	}

	public boolean isOpen() {
		return open;
	}

	protected void setOpen(boolean open) {
		this.open = open;
	}
}
