package com.imagealgorithmlab.barcode.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.imagealgorithmlab.barcode.DecodeEngine;
import com.imagealgorithmlab.barcode.SaveMode;
import com.imagealgorithmlab.barcode.SymbologyData;

import java.util.ArrayList;

/**
 * Stand-in for the CoAsia (Image Algorithm Lab) camera decoder library (a device, not available
 * here). hold() puts a code before the scanner: decoding reads it once and hands it to the
 * DecoderLibraryCallBack; an empty code is one the engine found nothing in (an empty list). With
 * nothing held the timeout callback comes after the scan timeout in ms. Callbacks come on the main
 * looper. The stand-in holds no licence keys, so init() registers none.
 */
public class DecoderLibrary {
    private static DecoderLibrary shared = null;
    private static byte[] held = null;
    private static int heldCode;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::timedOut;
    private DecoderLibraryCallBack callback;
    private DecodeLibraryScanTimeoutCallBack timeoutCallback;
    private int scanTimeout = 10000;
    private boolean decoding = false;
    private long decodeStart;

    public enum ScanHead {IMAGE_LAB_100}

    public enum CameraType {Camera0, Camera1, Camera2}

    public interface DecoderLibraryCallBack {
        void receivedDecodedData(ArrayList<SymbologyData> symbologyDatas);
    }

    public interface DecodeLibraryScanTimeoutCallBack {
        void scanTimeoutCallBack();
    }

    public static synchronized DecoderLibrary sharedObject(Context context) {
        if (shared == null) {
            shared = new DecoderLibrary();
        }
        return shared;
    }

    /** Puts a code before the scanner, or takes it away with null. */
    public static synchronized void hold(byte[] code, int symbologyCode) {
        held = code;
        heldCode = symbologyCode;
        if (shared != null && shared.decoding && code != null) {
            shared.read();
        }
    }

    public void init(String license, String path, DecodeEngine.RegisterCallback registerCallback) {
        registerCallback.registerStatus(false);
    }

    public void setCallback(DecoderLibraryCallBack callback) {
        this.callback = callback;
    }

    public void setScanTimeoutCallback(DecodeLibraryScanTimeoutCallBack callback) {
        this.timeoutCallback = callback;
    }

    public void setScanTimeout(int timeOutInMs) {
        scanTimeout = timeOutInMs;
    }

    public void startDecoding() {
        synchronized (DecoderLibrary.class) {
            decoding = true;
            decodeStart = System.currentTimeMillis();
            if (held != null) {
                read();
            } else {
                handler.postDelayed(timeout, scanTimeout);
            }
        }
    }

    public void stopDecoding() {
        synchronized (DecoderLibrary.class) {
            decoding = false;
            handler.removeCallbacksAndMessages(null);
        }
    }

    public void startCameraPreview() {
    }

    public void stopCameraPreview() {
    }

    public void closeCamera() {
    }

    public void closeSharedObject() {
        stopDecoding();
    }

    public void setIsTurnOnVibrator(boolean on) {
    }

    public void isNeedAimer(boolean need) {
    }

    public void isNeedTorch(boolean need) {
    }

    public void setTorch(boolean on) {
    }

    public void setScanner(ScanHead scanHead) {
    }

    public void setSaveMode(SaveMode saveMode) {
    }

    public void setCameraType(CameraType cameraType) {
    }

    private void read() {
        decoding = false;
        handler.removeCallbacks(timeout);
        ArrayList<SymbologyData> found = new ArrayList<>();
        if (held.length > 0) {
            found.add(new SymbologyData(held.clone(), heldCode, (int) (System.currentTimeMillis() - decodeStart)));
        }
        DecoderLibraryCallBack target = callback;
        if (target != null) {
            handler.post(() -> target.receivedDecodedData(found));
        }
    }

    private void timedOut() {
        synchronized (DecoderLibrary.class) {
            decoding = false;
        }
        if (timeoutCallback != null) {
            timeoutCallback.scanTimeoutCallBack();
        }
    }
}
