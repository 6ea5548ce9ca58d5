/*
 * Receives one still image as raw bytes, with its format code and its size in pixels.
 */
package com.rscja.deviceapi.interfaces;

public interface IBarcodePictureCallback {
	void onPictureTaken(int format, int width, int height, byte[] data);
}
