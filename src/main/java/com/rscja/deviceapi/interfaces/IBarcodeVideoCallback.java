/*
 * Receives each video frame as raw bytes, with its format code and its size in pixels.
 */
package com.rscja.deviceapi.interfaces;

public interface IBarcodeVideoCallback {
	void onVideoFrame(int format, int width, int height, byte[] data);
}
