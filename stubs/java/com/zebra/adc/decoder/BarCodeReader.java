package com.zebra.adc.decoder;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Zebra scan engine's reader library (a device, not available here). Each camera
 * is a reader. hold() puts a code before the scanner: a decode reads it once and reports its
 * symbology, length and bytes through the DecodeCallback; an empty code is one the engine could
 * not read (status -2). With nothing held a decode reports a timeout (length 0) after parameter 136
 * tenths of a second (100 until set), and stopDecode() reports a cancel (-1). In hands-free mode
 * (parameter 138 not 0) each code held is read. holdFrame() is what the camera sees: pictures and,
 * while the preview runs, video frames. Callbacks come on the main looper.
 */
public class BarCodeReader {
    private static final int DECODE_TIME = 136;
    private static final int TRIGGER_MODE = 138;
    private static final int STATUS_TIMEOUT = 0;
    private static final int STATUS_CANCEL = -1;
    private static final int STATUS_ERROR = -2;

    private static byte[] held = null;
    private static int heldSymbology;
    private static int frameFormat, frameWidth, frameHeight;
    private static byte[] frame = null;
    private static BarCodeReader opened = null;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Object> params = new HashMap<>();
    private final Runnable timeout = () -> report(0, STATUS_TIMEOUT, null);
    private DecodeCallback decodeCallback;
    private VideoCallback videoCallback;
    private boolean decoding = false;
    private boolean previewing = false;

    private BarCodeReader() {
        params.put(DECODE_TIME, 100);
        params.put(TRIGGER_MODE, 0);
    }

    /** Puts a code before the scanner, or takes it away with null. */
    public static synchronized void hold(byte[] code, int symbology) {
        held = code;
        heldSymbology = symbology;
        if (opened != null && code != null && (opened.decoding || opened.isHandsFree())) {
            opened.read();
        }
    }

    /** What the camera sees from now on. */
    public static synchronized void holdFrame(int format, int width, int height, byte[] data) {
        frameFormat = format;
        frameWidth = width;
        frameHeight = height;
        frame = data;
        if (opened != null && opened.previewing && opened.videoCallback != null) {
            opened.sendFrame(opened.videoCallback);
        }
    }

    public static int getNumberOfReaders() {
        return Camera.getNumberOfCameras();
    }

    public static synchronized BarCodeReader open(int readerId, Context context) {
        if (readerId < 0 || readerId >= getNumberOfReaders()) {
            throw new RuntimeException("no reader " + readerId);
        }
        opened = new BarCodeReader();
        return opened;
    }

    public static BarCodeReader open(Context context) {
        return open(0, context);
    }

    public static BarCodeReader open() {
        return open(0, null);
    }

    public void release() {
        synchronized (BarCodeReader.class) {
            handler.removeCallbacksAndMessages(null);
            decoding = false;
            if (opened == this) {
                opened = null;
            }
        }
    }

    public Parameters getParametersFromString(String flattened) {
        Parameters parameters = new Parameters();
        for (String pair : flattened.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.values.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return parameters;
    }

    /** This reader's camera parameters; the stand-in has no preview sizes to list. */
    public Parameters getParameters() {
        return new Parameters();
    }

    public synchronized int getNumParameter(int paramNum) {
        Object value = params.get(paramNum);
        return value instanceof Integer ? (Integer) value : -1;
    }

    public synchronized String getStrParameter(int paramNum) {
        Object value = params.get(paramNum);
        return value == null ? null : value.toString();
    }

    /** The engine's read-only properties; the stand-in has none. */
    public String getStrProperty(int propNum) {
        return null;
    }

    public synchronized int setParameter(int paramNum, int paramVal) {
        params.put(paramNum, paramVal);
        return 0;
    }

    public synchronized int setParameter(int paramNum, String paramVal) {
        params.put(paramNum, paramVal);
        return 0;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public int startDecode() {
        synchronized (BarCodeReader.class) {
            decoding = true;
            if (held != null) {
                read();
            } else {
                handler.postDelayed(timeout, getNumParameter(DECODE_TIME) * 100L);
            }
            return 0;
        }
    }

    public void stopDecode() {
        synchronized (BarCodeReader.class) {
            if (decoding) {
                report(0, STATUS_CANCEL, null);
            }
        }
    }

    public int startHandsFreeDecode(int mode) {
        synchronized (BarCodeReader.class) {
            setParameter(TRIGGER_MODE, mode);
            if (held != null) {
                read();
            }
            return 0;
        }
    }

    public void setPreviewDisplay2(Surface surface) {
    }

    public void startPreview() {
        previewing = true;
    }

    /** Also ends video capture. */
    public void stopPreview() {
        previewing = false;
        videoCallback = null;
    }

    public void startVideoCapture(VideoCallback callback) {
        synchronized (BarCodeReader.class) {
            videoCallback = callback;
            if (previewing && frame != null) {
                sendFrame(callback);
            }
        }
    }

    public void takePicture(PictureCallback callback) {
        synchronized (BarCodeReader.class) {
            int format = frameFormat, width = frameWidth, height = frameHeight;
            byte[] data = frame;
            handler.post(() -> callback.onPictureTaken(format, width, height, data, this));
        }
    }

    private boolean isHandsFree() {
        return getNumParameter(TRIGGER_MODE) != 0;
    }

    private void read() {
        if (held.length == 0) {
            report(0, STATUS_ERROR, null);
        } else {
            report(heldSymbology, held.length, held.clone());
        }
    }

    private void report(int symbology, int length, byte[] data) {
        decoding = false;
        handler.removeCallbacks(timeout);
        DecodeCallback callback = decodeCallback;
        if (callback != null) {
            handler.post(() -> callback.onDecodeComplete(symbology, length, data, this));
        }
    }

    private void sendFrame(VideoCallback callback) {
        int format = frameFormat, width = frameWidth, height = frameHeight;
        byte[] data = frame;
        handler.post(() -> callback.onVideoFrame(format, width, height, data, this));
    }

    public static class Parameters {
        private final Map<String, String> values = new HashMap<>();

        public String get(String key) {
            return values.get(key);
        }
    }

    public interface DecodeCallback {
        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);

        void onEvent(int event, int info, byte[] data, BarCodeReader reader);
    }

    public interface PictureCallback {
        void onPictureTaken(int format, int width, int height, byte[] data, BarCodeReader reader);
    }

    public interface VideoCallback {
        void onVideoFrame(int format, int width, int height, byte[] data, BarCodeReader reader);
    }
}
