/*
 * Drives a camera-based 2D barcode engine through the vendor BarCodeReader and hands out one
 * shared instance. The static initializer chooses which native libraries to load from the engine
 * type, the device model and the Android level. open() picks a reader and attaches the decode
 * adapter; every other call does nothing, or returns false, -1 or "-1", while no reader is open.
 * startScan and takePicture clear the isIdle flag, and the inner callbacks set it again when the
 * reader reports back. Decode results are wrapped in BarcodeEntity objects carrying a result code
 * and elapsed time, then passed to the listener given to setDecodeCallback.
 */
package com.rscja.barcode.barcode2d;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.deviceapi.interfaces.IBarcodePhoto;
import com.rscja.deviceapi.interfaces.IBarcodePictureCallback;
import com.rscja.deviceapi.interfaces.IBarcodeVideoCallback;
import com.rscja.scanner.led.ScanLed;
import com.rscja.scanner.led.ScanLedManage;
import com.rscja.utility.LogUtility;
import com.zebra.adc.decoder.BarCodeReader;
import com.zebra.adc.decoder.Barcode2DSHardwareInfo;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 2D模组接口类
 */
public class Zebra2DSoftDecoder extends BarcodeDecoder implements IBarcodePhoto {
    private static String TAG = "Zebra2DDecoder";
    private Context context;
    /**
     * Built eagerly at class load; the constructor is private, so getInstance always returns this
     * object.
     */
    private static Zebra2DSoftDecoder zBarcode = new Zebra2DSoftDecoder();
    /**
     * Null before open() and after close(); each public method checks it before touching the
     * reader.
     */
    private BarCodeReader bcr = null;
    /**
     * True while no decode or picture is in flight; startScan and takePicture set it false, and
     * the decode and picture adapters set it back to true.
     */
    private AtomicBoolean isIdle = new AtomicBoolean(true);
    private BarcodeDecoder.DecodeCallback scanCallbackListener = null;
    private IBarcodePictureCallback pictureCallback = null;
    private IBarcodeVideoCallback videoCallback = null;
    /**
     * Adapters are created once and registered with the reader; they forward to whichever caller
     * callbacks are stored in the fields above.
     */
    private ZebraDecodeCallback zebraDecodeCallback = new ZebraDecodeCallback();
    private PictureCallback zebraPictureCallback = new PictureCallback();
    private VideoFrameCallback zebraVideoCallback = new VideoFrameCallback();
    /**
     * Fetched lazily in open(), blinked on each successful decode and freed in close().
     */
    private ScanLed scanLed = null;
    /**
     * Reset by startScan; the decode adapter reports now minus this as decodeTime, e.g. a start at
     * 1000 ms and a callback at 1350 ms gives 350.
     */
    private long startTime = System.currentTimeMillis();

    static {
        // Nothing is loaded unless the configuration flag is set; in that case only a log line is
        // written.
        if (DeviceConfiguration.isLoadLibrary) {
            LogUtility.myLogInfo(TAG, "IAL  library");
            // SE4850 loads its own pair, SE4750 picks the DP pair by engine suffix, and any other
            // engine loads the generic IAL/SDL pair.
            if ("SE4850".equals(Barcode2DSHardwareInfo.getCurrentHardwareType())) {
                Log.d(TAG, "2D------------- library  IAL4850 being");
                System.loadLibrary("IAL4850");
                System.loadLibrary("SDL4850");
            } else if ("SE4750".equals(Barcode2DSHardwareInfo.getCurrentHardwareType())) {
                if ("DP".equals(Barcode2DSHardwareInfo.getCurrent_zebra_engine_suffix())) {
                    LogUtility.myLogInfo(TAG, "2D------------- library  4750 dp");
                    System.loadLibrary("SDL4750DP");
                    System.loadLibrary("IAL4750DP");
                } else {
                    LogUtility.myLogInfo(TAG, "2D------------- library  4750 sr、mr");
                    System.loadLibrary("IAL");
                    System.loadLibrary("SDL");
                }
            } else {
                System.loadLibrary("IAL");
                System.loadLibrary("SDL");
            }

            // These two models load the Camera2 reader library; all others choose by SDK level: 26
            // and up load barcodereader80, 24–25 load 70, 19–23 load 44, 18 loads 43 and older
            // levels load the base library.
            if ((DeviceConfiguration.getModel().equals("C66P_SM6115_110")) || (DeviceConfiguration.getModel().equals("C61P_SM6115_110"))) {
                LogUtility.myLogInfo(TAG, "2D------------- library  barcodereaderCam2 being");
                System.loadLibrary("barcodereaderCam2");
                LogUtility.myLogInfo(TAG, "2D------------- library  barcodereaderCam2 end");

            } else {
                // Levels 28+ and 26–27 load the same library and differ only in logging.
                if (Build.VERSION.SDK_INT >= 28) {
                    LogUtility.myLogInfo(TAG, "2D------------- library  barcodereader80 being");
                    System.loadLibrary("barcodereader80");
                    LogUtility.myLogInfo(TAG, "2D------------- library  barcodereader80 end");
                } else if (Build.VERSION.SDK_INT >= 26) {
                    System.loadLibrary("barcodereader80");
                } else if (Build.VERSION.SDK_INT >= 24) {
                    System.loadLibrary("barcodereader70");
                } else if (Build.VERSION.SDK_INT >= 19) {
                    System.loadLibrary("barcodereader44");
                } else if (Build.VERSION.SDK_INT >= 18) {
                    System.loadLibrary("barcodereader43");
                } else {
                    System.loadLibrary("barcodereader");
                }
            }
        } else {
            LogUtility.myLogInfo(TAG, "不加载so");
        }

    }

    private Zebra2DSoftDecoder() {
    }

    static Zebra2DSoftDecoder getInstance() {
        return zBarcode;
    }

    /**
     * Returns the highest reader index whose preview-size-values text matches one of two reference
     * lists, or -1 when none matches; if the reader count cannot be read it stays 0, the loop
     * never runs and -1 is returned.
     */
    private int getScannerIdFromCamera2(Context context) {//只适用大于5.0
        int readerCount = 0;
        try {
            readerCount = BarCodeReader.getNumberOfReaders();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        LogUtility.myLogDebug(TAG, "all bcr Number=" + readerCount);
        BarCodeReader mBcr = null;
        BarCodeReader.Parameters parameters = null;
        int scannerid = -1;
        // search from the last reader down for one whose preview sizes match a known scan engine
        for (int i = readerCount - 1; i > -1; i--) {
            // Cleared first, so a failed open does not reuse the reader released on the last pass.
            mBcr = null;
            try {
                mBcr = BarCodeReader.open(i, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mBcr == null) {
                continue;
            }
            // The reference set is parsed through the first reader that opens and is kept for
            // later passes.
            if (parameters == null) {
                parameters = mBcr.getParametersFromString("picture-size-values=752x480,720x480,640x480,352x288,320x240,176x144,160x120;preferred-preview-size-for-video=752x480;preview-size=752x480;preview-size-values=752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;raw-size=752x480;supported-live-snapshot-sizes=752x480,720x480,640x480,352x288,320x240,176x144,160x120;video-size=752x480;video-size-values=752x480,720x480,640x480,480x360,352x288,320x240,176x144,160x120");
            }
            BarCodeReader.Parameters myParameters = mBcr.getParameters();
            // Only the preview-size-values entries are compared, as exact strings, so the same
            // sizes in another order would not match.
            boolean isEqual = parameters.get("preview-size-values").equals(myParameters.get("preview-size-values"));
            if (!isEqual) {
                parameters = mBcr.getParametersFromString("preview-size-values=1360x960,1360x800,1280x960,1280x720,864x480,800x480,768x432,752x480,720x480,640x480,576x432,480x360,384x288,352x288,320x240,240x160,176x144,160x120,144x176;preferred-preview-size-for-video=1360x960");
                isEqual = parameters.get("preview-size-values").equals(myParameters.get("preview-size-values"));
            }
            // Released before any break, so the chosen index is free for open() to reopen.
            mBcr.release();
            if (isEqual) {
                scannerid = i;
                break;
            }
        }
        LogUtility.myLogDebug(TAG, "scannerid=" + scannerid);
        return scannerid;
    }

    /**
     * Marks the decoder busy and closed; open() later resets isIdle to true. With no reader it
     * only logs.
     */
    @Override
    public synchronized void close() {
        LogUtility.myLogInfo(TAG, "close()");
        if (bcr != null) {
            LogUtility.myLogInfo(TAG, "close() being");
            bcr.release();
            bcr = null;
            isIdle.set(false);
            setOpen(false);
            if (scanLed != null)
                scanLed.free();
            LogUtility.myLogInfo(TAG, "close() succ");
        } else {
            LogUtility.myLogInfo(TAG, "close bcr == null");
        }
    }

    /**
     * Returns the reader's value, or -1 when no reader is open.
     */
    public int getNumParameter(int paramNum) {
        LogUtility.myLogDebug(TAG, "getNumParameter  paramNum=" + paramNum);
        if (bcr != null) {
            int val = bcr.getNumParameter(paramNum);
            LogUtility.myLogDebug(TAG, "getNumParameter  value=" + val);
            return val;
        }
        return -1;
    }

    /**
     * Returns the reader's string, or "-1" when no reader is open.
     */
    public String getStrParameter(int paramNum) {
        LogUtility.myLogDebug(TAG, "getNumParameter  paramNum=" + paramNum);
        if (bcr != null) {
            String val = bcr.getStrParameter(paramNum);
            LogUtility.myLogDebug(TAG, "getNumParameter  value=" + val);
            return val;
        }
        return "-1";
    }

    /**
     * Same "-1" result as getStrParameter when no reader is open.
     */
    public String getStrProperty(int propNum) {
        LogUtility.myLogDebug(TAG, "getStrProperty() propNum=" + propNum);
        if (bcr == null) {
            return "-1";
        }
        return bcr.getStrProperty(propNum);
    }

    /**
     * Returns true at once if already open. A null context gives false without changing state.
     */
    @Override
    public synchronized boolean open(Context context) {
        if (isOpen()) {
            LogUtility.myLogInfo(TAG, "open() 扫描头已经打开!");
            return true;
        }
        LogUtility.myLogInfo(TAG, "open()");
        if (context == null) {
            return false;
        }
        this.context = context;
        try {
            // Above SDK 22 the index follows the camera count: three or more opens index 2, two
            // opens 1, one opens 0; with zero cameras bcr stays null and open() returns false.
            if (Build.VERSION.SDK_INT > 22) {
                int cameraCount = Camera.getNumberOfCameras();
                LogUtility.myLogInfo(TAG, "[open] all bcr Number1=" + cameraCount);
                if (cameraCount > 2) {
                    bcr = BarCodeReader.open(2, context);
                } else if (cameraCount > 1) {
                    bcr = BarCodeReader.open(1, context);
                } else if (cameraCount == 1) {
                    bcr = BarCodeReader.open(0, context);
                }
            } else if (Build.VERSION.SDK_INT >= 21) {
                // The id may be -1 when no reader matched; it is passed on to open() as it is.
                int scannerId = getScannerIdFromCamera2(context);
                LogUtility.myLogInfo(TAG, "mScannerId=" + scannerId);
                bcr = BarCodeReader.open(scannerId, context);
            } else if (Build.VERSION.SDK_INT >= 18) {
                bcr = BarCodeReader.open(context);
            } else {
                bcr = BarCodeReader.open();
            }

        } catch (Exception e) {
            LogUtility.myLogErr(TAG, "open() Exception=" + e.toString());
            return false;
        }
        if (bcr == null) {
            LogUtility.myLogInfo(TAG, "open() fail   bcr == null");
            return false;
        }
        // Routes every decode result from this reader through ZebraDecodeCallback.
        bcr.setDecodeCallback(zebraDecodeCallback);
        LogUtility.myLogInfo(TAG, "open() succ");
        // The LED object is looked up only once across opens but is initialised on every open.
        if (scanLed == null)
            scanLed = ScanLedManage.getInstance().getScanLed();
        if (scanLed != null)
            scanLed.init(context);
        // Needed because close() leaves the flag false.
        isIdle.set(true);
        setOpen(true);
        return true;
    }

    @Override
    public void setDecodeCallback(BarcodeDecoder.DecodeCallback decodeCallback) {
        this.scanCallbackListener = decodeCallback;
    }

    /**
     * The reader reports success as 0; any other value, or no open reader, gives false.
     */
    @Override
    public synchronized boolean setParameter(int paramNum, int paramVal) {
        LogUtility.myLogDebug(TAG, "setParameter  paramNum=" + paramNum + "  paramVal=" + paramVal);
        if (bcr != null) {
            int ret = bcr.setParameter(paramNum, paramVal);
            if (ret == 0) {
                LogUtility.myLogDebug(TAG, "setParameter()  success");
                return true;
            } else {
                LogUtility.myLogDebug(TAG, "setParameter()  fail");
            }

        }
        return false;
    }

    /**
     * Ignored while a scan or picture is in progress or no reader is open.
     */
    @Override
    public void setPreviewDisplay(Surface surface) {
        if (bcr != null) {
            if (isIdle.get()) {
                bcr.setPreviewDisplay2(surface);
            } else {
                LogUtility.myLogDebug(TAG, "setPreviewDisplay()  isIdle.get()==false");
            }
        } else {
            LogUtility.myLogDebug(TAG, "setPreviewDisplay()  bcr ==null");
        }
    }

    /**
     * Accepts 1 to 10 and throws for anything else even when closed; the value sent is ten times
     * the argument, e.g. 5 sends 50. When busy or closed it is skipped silently.
     */
    @Override
    public void setTimeOut(int times) {
        LogUtility.myLogDebug(TAG, "setTimeOut() timeOut= " + times);
        if (times < 1 || times > 10) {
            throw new IllegalArgumentException("invalid argument!");
        }
        if (bcr != null && isIdle.get()) {
            // parameter 136: decode time
            bcr.setParameter(136, times * 10);
        }
    }

    /**
     * Does not check or change isIdle; true only when the reader returns 0.
     */
    public boolean startHandsFree() {
        LogUtility.myLogDebug(TAG, "startHandsFree()");
        if (bcr != null) {
            int ret = bcr.startHandsFreeDecode(7);
            LogUtility.myLogDebug(TAG, "startHandsFree ret= " + ret);
            if (ret == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the preview only when idle; otherwise it just logs.
     */
    @Override
    public void startPreview() {
        if (bcr != null) {
            if (isIdle.get()) {
                bcr.startPreview();
            } else {
                LogUtility.myLogDebug(TAG, "takePicture()  isIdle.get()==false");
            }
        } else {
            LogUtility.myLogDebug(TAG, "stopPreview()  bcr ==null");
        }

    }

    /**
     * Synchronized and claims the idle flag before starting, so a second call while a decode runs
     * returns false. On a non-zero result the flag is restored so a later scan can start.
     */
    @Override
    public synchronized boolean startScan() {
        LogUtility.myLogInfo(TAG, "startScan()");
        if (bcr != null) {
            if (isIdle.get()) {
                isIdle.set(false);
                LogUtility.myLogDebug(TAG, "moto scan()");
                // Taken before startDecode so the reported decodeTime covers the whole decode.
                startTime = System.currentTimeMillis();
                int result = bcr.startDecode();

                LogUtility.myLogInfo(TAG, "startScan()  reuslt=" + result);
                if (result == 0) {
                    return true;
                }
                LogUtility.myLogDebug(TAG, "moto scan() fail");
                isIdle.set(true);
                return false;
            } else {
                LogUtility.myLogInfo(TAG, "startScan()  isIdle.get()=" + isIdle.get());
            }
        } else {
            LogUtility.myLogInfo(TAG, "startScan()  bcr==null");
        }
        return false;
    }

    /**
     * Stores the caller's callback, then starts capture through the adapter; it does not mark the
     * decoder busy.
     */
    @Override
    public void startVideo(IBarcodeVideoCallback callback) {
        if (bcr != null) {
            if (isIdle.get()) {
                videoCallback = callback;
                bcr.startVideoCapture(zebraVideoCallback);
            } else {
                LogUtility.myLogDebug(TAG, "startVideo()  isIdle.get()==false");
            }
        } else {
            LogUtility.myLogDebug(TAG, "startVideo()  bcr ==null");
        }
    }

    /**
     * Writes 0 to reader parameter 138; true only when the reader returns 0, false with no reader.
     */
    public boolean stopHandsFree() {
        LogUtility.myLogDebug(TAG, "stopHandsFree()");
        if (bcr == null) {
            return false;
        }
        int ret = bcr.setParameter(138, 0);
        LogUtility.myLogDebug(TAG, "stopHandsFree ret= " + ret);
        if (ret == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets isIdle true in every case, including when no reader is open or the preview was not
     * stopped.
     */
    @Override
    public void stopPreview() {
        if (bcr != null) {
            if (isIdle.get()) {
                bcr.stopPreview();
            } else {
                LogUtility.myLogDebug(TAG, "takePicture()  isIdle.get()==false");
            }
        } else {
            LogUtility.myLogDebug(TAG, "stopPreview()  bcr ==null");
        }
        isIdle.set(true);
    }

    /**
     * Stops the decode and marks the decoder idle; the reader may still deliver a cancel result to
     * the decode adapter.
     */
    @Override
    public synchronized void stopScan() {
        LogUtility.myLogInfo(TAG, "stopScan()");
        if (bcr != null) {
            LogUtility.myLogDebug(TAG, "bcr.stopDecode()");
            bcr.stopDecode();
            isIdle.set(true);
        } else {
            LogUtility.myLogInfo(TAG, "stopScan()  bcr==null");
        }
    }

    /**
     * Marks the decoder busy before requesting the picture; PictureCallback clears the flag when
     * the image arrives.
     */
    @Override
    public void takePicture(IBarcodePictureCallback callback) {
        if (bcr != null) {
            if (isIdle.get()) {
                isIdle.set(false);
                pictureCallback = callback;
                bcr.takePicture(zebraPictureCallback);
            } else {
                LogUtility.myLogDebug(TAG, "takePicture()  isIdle.get()==false");
            }

        } else {
            LogUtility.myLogDebug(TAG, "takePicture()  bcr ==null");
        }
    }

    /**
     * Maps the reported length to a result: above 0 gives code 1 with the data, 0 gives 0, -1
     * gives -1 and any other negative gives -2, while -3 is dropped.
     */
    class ZebraDecodeCallback implements com.zebra.adc.decoder.BarCodeReader.DecodeCallback {
        @Override
        public void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader) {
            LogUtility.myLogDebug(TAG, "onDecodeComplete()");
            // Set first, so the decoder becomes idle for every outcome, including -3 and a missing
            // listener.
            isIdle.set(true);

            // Per the log text, -3 is a multi-decode count status; it returns without notifying
            // the listener.
            if (length == -3) {
                LogUtility.myLogDebug(TAG, "onDecodeComplete() DECODE_STATUS_MULTI_DEC_COUNT ");
                return;
            }

            if (scanCallbackListener == null) {
                LogUtility.myLogDebug(TAG, "onDecodeComplete == null");
                return;
            }
            // Milliseconds since startScan, narrowed to int.
            int diffTime = (int) (System.currentTimeMillis() - startTime);
            // 成功
            if (length > 0) {
                // Trims the reader's buffer to the reported length, e.g. length 12 keeps the first
                // 12 bytes even if the array is longer.
                data = Arrays.copyOf(data, length);
                if (LogUtility.isDebug()) {
                    LogUtility.myLogDebug(TAG, "onDecodeComplete success decodeTime=" + diffTime + " symbology=" + symbology);
                    LogUtility.myLogDebug(TAG, "onDecodeComplete success barcodeData=" + new String(data));
                }
                if (scanLed != null)
                    scanLed.blink();
                BarcodeEntity barcodeEntity = new BarcodeEntity();
                barcodeEntity.setBarcodeBytesData(data);
                // Built with the platform default charset from the trimmed bytes.
                barcodeEntity.setBarcodeData(new String(data, 0, data.length));
                barcodeEntity.setDecodeTime(diffTime);
                barcodeEntity.setResultCode(1);
                barcodeEntity.setBarcodeSymbology(symbology);
                scanCallbackListener.onDecodeComplete(barcodeEntity);
                return;
            }
            // 超时
            if (length == 0) {
                LogUtility.myLogDebug(TAG, "onDecodeComplete timeout decodeTime=" + diffTime + " symbology=" + symbology);
                BarcodeEntity barcodeEntity = new BarcodeEntity(0, diffTime);
                scanCallbackListener.onDecodeComplete(barcodeEntity);
                return;
            }
            // 取消
            if (length == -1) {
                LogUtility.myLogDebug(TAG, "onDecodeComplete cancel decodeTime=" + diffTime + " symbology=" + symbology);
                BarcodeEntity barcodeEntity = new BarcodeEntity(-1, diffTime);
                scanCallbackListener.onDecodeComplete(barcodeEntity);
                return;
            }
            // 失败
            LogUtility.myLogDebug(TAG, "onDecodeComplete faile decodeTime=" + diffTime + " symbology=" + symbology);
            BarcodeEntity barcodeEntity = new BarcodeEntity(-2, diffTime);
            scanCallbackListener.onDecodeComplete(barcodeEntity);
        }

        /**
         * Reader events are received but ignored.
         */
        @Override
        public void onEvent(int event, int info, byte[] data, BarCodeReader reader) {
        }

    }


    /**
     * Clears the busy flag set by takePicture, then forwards the image if a callback was stored.
     */
    class PictureCallback implements com.zebra.adc.decoder.BarCodeReader.PictureCallback {

        @Override
        public void onPictureTaken(int format, int width, int height, byte[] jpegData, BarCodeReader reader) {
            LogUtility.myLogDebug(TAG, "onPictureTaken()  format =" + format);
            isIdle.set(true);
            if (pictureCallback != null) {
                pictureCallback.onPictureTaken(format, width, height, jpegData);
            }

        }

    }

    /**
     * Forwards each frame unchanged; it never touches isIdle, matching startVideo.
     */
    class VideoFrameCallback implements com.zebra.adc.decoder.BarCodeReader.VideoCallback {
        @Override
        public void onVideoFrame(int format, int width, int height, byte[] videoData, BarCodeReader reader) {
            LogUtility.myLogDebug(TAG, "onVideoFrame()  format =" + format);
            if (videoCallback != null) {
                videoCallback.onVideoFrame(format, width, height, videoData);
            }
        }

    }

    /**
     * String-valued variant, not synchronized; success is likewise a 0 return from the reader.
     */
    public boolean setParameter(int paramNum, String paramVal) {
        LogUtility.myLogDebug(TAG, "setParameter  paramNum=" + paramNum + "  paramVal=" + paramVal);
        if (bcr != null) {
            int ret = bcr.setParameter(paramNum, paramVal);
            if (ret == 0) {
                LogUtility.myLogDebug(TAG, "setParameter()  success");
                return true;
            } else {
                LogUtility.myLogDebug(TAG, "setParameter()  fail");
            }
        }
        return false;
    }

}
