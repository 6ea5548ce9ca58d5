/*
 * Preview is drawn on a Surface the caller supplies; still pictures and video frames come back
 * through the two callback interfaces.
 */
package com.rscja.deviceapi.interfaces;

import android.view.Surface;

/**
 * Imaging calls of a decoder whose engine can also take pictures and video.
 */
public interface IBarcodePhoto {
	void setPreviewDisplay(Surface surface);

	void startPreview();

	void stopPreview();

	void startVideo(IBarcodeVideoCallback callback);

	void takePicture(IBarcodePictureCallback callback);
}
