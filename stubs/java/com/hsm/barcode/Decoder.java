package com.hsm.barcode;

/**
 * Stand-in for the Honeywell scan engine's decoder library (a device, not available here).
 * hold() puts a code before the scanner: waitForDecode() returns once one is there and the getters
 * give its bytes and code ID. An empty code is one the engine got no image of (error 6); with
 * nothing held it throws 5 after the timeout, and 11 once the listener says not to keep going.
 * setFitted(false) takes the engine out, so connecting fails; isDecoding() tells whether a decode
 * runs. The revisions name this stand-in; it has no imager or symbology tables.
 */
public class Decoder {
    private static final String REVISION = "stand-in";
    private static final Object scene = new Object();
    private static byte[] held = null;
    private static int heldCodeId;
    private static boolean fitted = true;
    private static volatile boolean decoding = false;

    private boolean connected = false;
    private DecoderListener listener;
    private byte[] data = null;
    private byte codeId;
    private int windowMode;
    private final SymbologyConfig symbologyConfig = new SymbologyConfig();

    /** Puts a code before the scanner, or takes it away with null. */
    public static void hold(byte[] code, int codeId) {
        synchronized (scene) {
            held = code;
            heldCodeId = codeId;
            scene.notifyAll();
        }
    }

    /** Whether a waitForDecode() is running. */
    public static boolean isDecoding() {
        return decoding;
    }

    public static void setFitted(boolean fitted) {
        Decoder.fitted = fitted;
    }

    public void connectDecoderLibrary() throws DecoderException {
        if (!fitted) {
            throw new DecoderException(1, "no engine");
        }
        connected = true;
    }

    public void disconnectDecoderLibrary() throws DecoderException {
        checkConnected();
        connected = false;
    }

    public void setDecoderListeners(DecoderListener listener) {
        this.listener = listener;
    }

    /** Blocks until a code is read, polling the listener every 10 ms. */
    public void waitForDecode(int timeOut) throws DecoderException {
        long end = System.currentTimeMillis() + timeOut;
        synchronized (scene) {
            data = null;
            decoding = true;
            try {
                awaitCode(end);
            } finally {
                decoding = false;
            }
        }
    }

    private void awaitCode(long end) throws DecoderException {
        while (true) {
            checkConnected();
            if (held != null && held.length == 0) {
                throw new DecoderException(6, "no image");
            }
            if (held != null) {
                data = held.clone();
                codeId = (byte) heldCodeId;
                return;
            }
            if (listener != null && !listener.onKeepGoingCallback()) {
                throw new DecoderException(11, "cancelled");
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new DecoderException(5, "timeout");
            }
            try {
                scene.wait(Math.min(left, 10));
            } catch (InterruptedException e) {
                throw new DecoderException(11, "interrupted");
            }
        }
    }

    public byte[] getBarcodeByteData() {
        return data;
    }

    public int getBarcodeLength() {
        return data == null ? 0 : data.length;
    }

    public byte getBarcodeCodeID() {
        return codeId;
    }

    public String getDecoderRevision() throws DecoderException {
        checkConnected();
        return "[Decoder:" + REVISION + "]";
    }

    public String getControlLogicRevision() throws DecoderException {
        checkConnected();
        return "[Control logic:" + REVISION + "]";
    }

    public String getAPIRevision() throws DecoderException {
        checkConnected();
        return REVISION;
    }

    public String getScanDriverRevision() throws DecoderException {
        checkConnected();
        return REVISION;
    }

    public void getImagerProperties(ImagerProperties properties) throws DecoderException {
        checkConnected();
    }

    public int getEngineID() throws DecoderException {
        checkConnected();
        return 0;
    }

    public String getEngineSerialNumber() throws DecoderException {
        checkConnected();
        return "";
    }

    public int getPSOCMajorRev() throws DecoderException {
        checkConnected();
        return 0;
    }

    public int getPSOCMinorRev() throws DecoderException {
        checkConnected();
        return 0;
    }

    public void getDecodeOptions(DecodeOptions options) throws DecoderException {
        checkConnected();
    }

    public void setDecodeOptions(DecodeOptions options) throws DecoderException {
        checkConnected();
    }

    public void getDecodeWindow(DecodeWindowing.DecodeWindow window) throws DecoderException {
        checkConnected();
    }

    public void setDecodeWindow(DecodeWindowing.DecodeWindow window) throws DecoderException {
        checkConnected();
    }

    public int getDecodeWindowMode() throws DecoderException {
        checkConnected();
        return windowMode;
    }

    public void setDecodeWindowMode(int mode) throws DecoderException {
        checkConnected();
        windowMode = mode;
    }

    public void getSymbologyConfig(SymbologyConfig config) throws DecoderException {
        checkConnected();
        copy(symbologyConfig, config);
    }

    public void setSymbologyConfig(SymbologyConfig config) throws DecoderException {
        checkConnected();
        copy(config, symbologyConfig);
    }

    public void getSymbologyConfigDefaults(SymbologyConfig config) throws DecoderException {
        checkConnected();
        copy(new SymbologyConfig(), config);
    }

    /** The stand-in holds no symbology tables, so it knows no length ranges. */
    public int getSymbologyMaxRange(int symbologyId) throws DecoderException {
        throw new DecoderException(2, "no range for symbology " + symbologyId);
    }

    public int getSymbologyMinRange(int symbologyId) throws DecoderException {
        throw new DecoderException(2, "no range for symbology " + symbologyId);
    }

    public void setDecodeAttemptLimit(int limit) throws DecoderException {
        checkConnected();
    }

    public void setLightsMode(int mode) throws DecoderException {
        checkConnected();
    }

    public void setShowDecodeWindow(int mode) throws DecoderException {
        checkConnected();
    }

    public void setDecodeParameter(int tag, int value) {
    }

    private void checkConnected() throws DecoderException {
        if (!connected) {
            throw new DecoderException(1, "not connected");
        }
    }

    private static void copy(SymbologyConfig from, SymbologyConfig to) {
        to.Flags = from.Flags;
        to.Mask = from.Mask;
        to.MaxLength = from.MaxLength;
        to.MinLength = from.MinLength;
    }
}
