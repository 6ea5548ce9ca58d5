/*
 * Wraps a camera-based image decoding library as a singleton BarcodeDecoder. open() gets the
 * shared library object, attaches the data and timeout callbacks, applies the configuration and
 * starts the camera preview. startScan() then begins one decode pass, and the isIdle flag refuses
 * a second pass while one is outstanding. The inner callbacks reset isIdle and pass BarcodeEntity
 * results to the registered DecodeCallback: one per decoded symbol, a -2 entity for an empty
 * result, or a 0 entity on timeout. close() stops decoding, closes the camera and releases the
 * library object and the scan LED.
 */
package com.rscja.barcode.barcode2d;

import support.log.util.helper.LogMessage;

import android.content.Context;
import android.hardware.Camera;

import com.imagealgorithmlab.barcode.DecodeEngine;
import com.imagealgorithmlab.barcode.SaveMode;
import com.imagealgorithmlab.barcode.SymbologyData;
import com.imagealgorithmlab.barcode.SymbologySettingItem;
import com.imagealgorithmlab.barcode.camera.DecoderLibrary;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.scanner.led.ScanLed;
import com.rscja.scanner.led.ScanLedManage;
import com.rscja.utility.LogUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class CoAsia2DSoftDecoder extends BarcodeDecoder {
    /**
     * Created eagerly; getInstance is package-private, so callers outside this package reach it
     * through the factory.
     */
    private static CoAsia2DSoftDecoder coAsia2DSoftDecoder = new CoAsia2DSoftDecoder();
    /**
     * True when no decode pass is running: startScan sets it false; stopScan, close and both
     * callbacks set it back to true.
     */
    private AtomicBoolean isIdle = new AtomicBoolean(true);
    /**
     * Null until the first open(). close() does not clear it, so a later open() reuses the same
     * object without calling sharedObject again.
     */
    private DecoderLibrary mDecodeLibrary;
    Context context ;
    /**
     * May be null, in which case the callbacks only log and drop the results.
     */
    DecodeCallback scanCallbackListener ;
    String TAG = "CoAsia2DDecoder";
    /**
     * Reset by each startScan; both callbacks subtract it from the current time to report the
     * decode time in milliseconds.
     */
    private long decodeStartTime = System.currentTimeMillis();
    private ScanLed scanLed=null;

    private CoAsia2DSoftDecoder(){};

    static CoAsia2DSoftDecoder getInstance(){
        return coAsia2DSoftDecoder;
    };

    /**
     * Stops the decode thread first, then the preview, and only then closes the camera.
     */
    private void closeCamera(DecoderLibrary mDecodeLibrary){
        LogUtility.myLogInfo(TAG,"closeCamera()");
        mDecodeLibrary.stopDecoding(); // Stop the decode thread.
        mDecodeLibrary.stopCameraPreview(); // Stop the preview.
        mDecodeLibrary.closeCamera();
    }
    /**
     * Runs on every open(): vibrator off, aimer and torch enabled, camera chosen, image saving
     * disabled and the scan head type set.
     */
    private void initConfig(DecoderLibrary mDecodeLibrary) {
        LogUtility.myLogDebug(TAG,"initConfig()");
        mDecodeLibrary.setIsTurnOnVibrator(false);
        mDecodeLibrary.isNeedAimer(true);
        mDecodeLibrary.isNeedTorch(true);
        settingCamera(mDecodeLibrary);
        savaImg(0,mDecodeLibrary);
        mDecodeLibrary.setScanner(DecoderLibrary.ScanHead.IMAGE_LAB_100);
    }
    /**
     * which selects a save mode from 0 to 4; any other value leaves the current mode unchanged.
     */
    private void savaImg(int which,DecoderLibrary mDecodeLibrary) {
        LogMessage.log("savaImg()  which=",which,TAG);
        switch (which) {
            case 0:
                mDecodeLibrary.setSaveMode(SaveMode.NOTSAVE);
                break;
            case 1:
                mDecodeLibrary.setSaveMode(SaveMode.SAVEPREVIEWLASTBMP);
                break;
            case 2:
                mDecodeLibrary.setSaveMode(SaveMode.SAVEDECODESUCCESSLASTBMP);
                break;
            case 3:
                mDecodeLibrary.setSaveMode(SaveMode.SAVEPREVIEWALLBMP);
                break;
            case 4:
                mDecodeLibrary.setSaveMode(SaveMode.SAVEDECODESUCCESSALLBMP);
                break;
        }
    }

    private void settingCamera(DecoderLibrary  mDecodeLibrary) {
        LogUtility.myLogDebug(TAG,"settingCamera()");
        // Picks the highest camera index up to 2: four or three cameras give 2, two give 1, and
        // one or none give 0.
        int cameraId = 0;
        int num = Camera.getNumberOfCameras(); // Get the camera count.
        if (num > 2) {
            cameraId = 2; // Open the camera 2 as default.
        } else if (num > 1) {
            cameraId = 1; // Open the camera 1 as default.
        }
        LogMessage.log("CameraID =",cameraId,TAG);

        // cameraId can only be 0, 1 or 2 here, so exactly one of these branches runs.
        if (cameraId == 0) {
            mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.Camera0);
        } else if (cameraId == 1) {
            mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.Camera1);
        } else if (cameraId == 2) {
            mDecodeLibrary.setCameraType(DecoderLibrary.CameraType.Camera2);
        }

    }

    private void stopScanning(DecoderLibrary  mDecodeLibrary)
    {
        LogUtility.myLogDebug(TAG,"stopScanning()");
        mDecodeLibrary.stopDecoding(); // Stop the decode thread.
    }

    /**
     * Needs open() to have set mDecodeLibrary. A null or empty license skips registration, and the
     * registration result is only logged, never returned to the caller.
     */
    public void activateLicense(Context context, String license)  {
        LogUtility.myLogDebug(TAG,"activateLicense() license="+license);
        if ((license!=null)&&(license.length()>0)) {
            LogUtility.myLogDebug(TAG,"DecodeEngine.init()");
            mDecodeLibrary.init(license, "/mnt/sdcard/decodeEngine", new DecodeEngine.RegisterCallback() {
                @Override
                public void registerStatus(boolean registered) {
                    LogUtility.myLogDebug(TAG,"license result="+registered);
                }
            });
        }
    }
    @Override
    public synchronized void close() {
        LogUtility.myLogInfo(TAG,"close()!");
        // Even without a library object, the LED is still freed and the idle and open flags are
        // reset below.
        if(mDecodeLibrary!=null) {
            stopScanning(mDecodeLibrary);
            closeCamera(mDecodeLibrary);
            LogUtility.myLogInfo(TAG,"mDecodeLibrary.closeSharedObject()");
            mDecodeLibrary.closeSharedObject();
        }else {
            LogUtility.myLogInfo(TAG,"mDecodeLibrary == null!");
        }
        if(scanLed !=null){
            scanLed.free();
        }
        // Resetting the idle flag lets startScan run again after a later open().
        isIdle.set(true);
        setOpen(false);
    }

    /**
     * Returns the engine's symbology array unchanged, which may be null; each entry's name and
     * value are logged only in debug mode.
     */
    public SymbologySettingItem[] getCodeTypeList() {
        SymbologySettingItem[] sets;
        sets = DecodeEngine.getSymbologyList();
        if(sets!=null &&sets.length>0 && LogUtility.isDebug()) {
            for (int i = 0; i < sets.length; i++) {
                SymbologySettingItem set = sets[i];
                String name = set.getName();
                int value = set.getValue();
                LogUtility.myLogDebug(TAG, "GetCodeTypeList()  " + (i + 1) + "  name=" + name + "  value=" + value);
            }
        }
        return sets;
    }
    @Override
    public synchronized boolean open(Context context){
        // A second open() returns at once, without replacing the callbacks or restarting the
        // preview.
        if(isOpen()){
            LogUtility.myLogInfo(TAG,"open() 扫描头已经打开!");
            return true;
        }
        LogUtility.myLogInfo(TAG,"open()!");
        this.context = context;
        if (mDecodeLibrary==null) {
            try {
                LogUtility.myLogInfo(TAG,"DecoderLibrary.sharedObject()");
                // A failure here is only logged.
                mDecodeLibrary = DecoderLibrary.sharedObject(context);
            } catch (Exception e) {
                LogUtility.myLogErr(TAG,"getDecoderLibrary ex="+e.toString());
            }
        }

        // Callbacks are attached on every open, replacing any set by an earlier open.
        mDecodeLibrary.setCallback(new DecodedDataCallback());
        mDecodeLibrary.setScanTimeoutCallback(new ScanTimeoutCallback());
        initConfig(mDecodeLibrary);

        LogUtility.myLogInfo(TAG,"startCameraPreview()");
        mDecodeLibrary.startCameraPreview();
        // The LED is fetched only once but initialised with the new context on every open.
        if(scanLed ==null) scanLed = ScanLedManage.getInstance().getScanLed();
        if(scanLed !=null) scanLed.init(context);
        // Once past the early return, open() reports true.
        setOpen(true);
        return true;
    }
    /**
     * Toggles the aimer; like setTorch, it needs open() to have set mDecodeLibrary.
     */
    public void setAE(boolean enable) {
        mDecodeLibrary.isNeedAimer(enable);
    }
    public boolean setCodeTypeOnAndOff(String barcodeType, int onOff) {
        LogUtility.myLogDebug(TAG,"setCodeTypeOnAndOff() barcodeType="+barcodeType+"  OnOff="+onOff);
        boolean result;
        // Only 1 enables the symbology; any other value disables it.
        if(onOff==1)
            result = DecodeEngine.setSymbologyOn(barcodeType);
        else
            result = DecodeEngine.setSymbologyOff(barcodeType);
        LogUtility.myLogDebug(TAG,"setCodeTypeOnAndOff() result="+result);
        return result;
    }
    @Override
    public void setDecodeCallback(DecodeCallback listener) {
        scanCallbackListener = listener;
    }

    @Override
    public void setTimeOut(int timeOutInMs){
        LogUtility.myLogDebug(TAG,"setTimeOut(timeOut="+timeOutInMs+")");
        // Before open() the timeout is only logged and not stored, so it has to be set again after
        // opening.
        if(mDecodeLibrary!=null) {
            mDecodeLibrary.setScanTimeout(timeOutInMs);
        }else {
            LogUtility.myLogDebug(TAG,"mDecodeLibrary == null!");
        }
    }

    public void setTorch(boolean on) {
        mDecodeLibrary.setTorch(on);
    }

    @Override
    public synchronized boolean startScan() {
        LogUtility.myLogDebug(TAG,"startScan()");
        if(mDecodeLibrary!=null) {
            if (isIdle.get()) {
                isIdle.set(false);
                decodeStartTime = System.currentTimeMillis();
                LogUtility.myLogDebug(TAG,"mDecodeLibrary.startDecoding()");
                mDecodeLibrary.startDecoding(); // Start decoding the picture.
                return true;
            } else {
                LogUtility.myLogDebug(TAG,"isIdle.get()="+isIdle.get());
                return false;
            }
        }else {
            LogUtility.myLogDebug(TAG,"mDecodeLibrary == null!");
        }
        return false;
    }

    @Override
    public synchronized void stopScan() {
        LogUtility.myLogDebug(TAG,"stopScan()");
        if(mDecodeLibrary!=null) {
            stopScanning(mDecodeLibrary);
        }else {
            LogUtility.myLogDebug(TAG,"mDecodeLibrary == null!");
        }
        // The idle flag is cleared even without a library object, and no callback is sent for a
        // stopped scan.
        isIdle.set(true);
    }
    class DecodedDataCallback implements DecoderLibrary.DecoderLibraryCallBack {
        public void receivedDecodedData(ArrayList<SymbologyData> symbologyDatasList) {
            LogUtility.myLogDebug(TAG,"receivedDecodedData()");
            // The flag is reset before the listener runs, so the listener may call startScan again
            // from onDecodeComplete.
            isIdle.set(true);
            if(scanCallbackListener!=null) {
                // Elapsed time since startScan; for example, a start at 1000 ms and a callback at
                // 1250 ms give 250.
                int decodeTime = (int) (System.currentTimeMillis() - decodeStartTime);
                LogMessage.log("decodeTime =",decodeTime,TAG);
                // A null or empty list produces a single entity with result code -2.
                if ( symbologyDatasList==null || symbologyDatasList.size()<1){
                    LogUtility.myLogDebug(TAG,"decode fail  symbologyData==null ");
                    BarcodeEntity barcodeEntity = new BarcodeEntity(-2, decodeTime);
                    scanCallbackListener.onDecodeComplete(barcodeEntity);
                }else{
                    // Each decoded symbol produces its own entity and LED blink, and all of them
                    // carry the same decodeTime.
                    for (int i = 0; i < symbologyDatasList.size(); i++) {

                        SymbologyData symbologyData = symbologyDatasList.get(i);
                        if(LogUtility.isDebug()) {
                            LogUtility.myLogDebug(TAG,"decode success symbologyData.getDecodeTime()=" + symbologyData.getDecodeTime());
                            LogUtility.myLogDebug(TAG,"decode success symbologyData.getByteCount()=" + symbologyData.getByteCount());
                            LogUtility.myLogDebug(TAG,"decode success symbologyData.getCode()=" + symbologyData.getCode());
                            LogUtility.myLogDebug(TAG,"decode success symbologyData.getName()=" + symbologyData.getName());
                            LogUtility.myLogDebug(TAG,"decode success symbologyData.getData()=" + symbologyData.getData());
                        }

                        if(scanLed !=null) scanLed.blink();
                        // Keeps only the first getByteCount() bytes of the buffer returned by
                        // getBytes().
                        byte[] barcodeBytes = Arrays.copyOf(symbologyData.getBytes(),symbologyData.getByteCount());
                        BarcodeEntity barcodeEntity = new BarcodeEntity();
                        barcodeEntity.setBarcodeBytesData(barcodeBytes);
                        // The bytes are turned into text with the platform default charset.
                        barcodeEntity.setBarcodeData(new String(barcodeBytes, 0, barcodeBytes.length));
                        barcodeEntity.setDecodeTime(decodeTime);
                        // Result code 1 marks success, in contrast to -2 for an empty result and 0
                        // for a timeout.
                        barcodeEntity.setResultCode(1);
                        barcodeEntity.setBarcodeSymbology(symbologyData.getCode());
                        scanCallbackListener.onDecodeComplete(barcodeEntity);
                    }
                }

            }else {
                LogUtility.myLogDebug(TAG,"scanCallbackListener == null");
            }
        }
    }
    class ScanTimeoutCallback implements DecoderLibrary.DecodeLibraryScanTimeoutCallBack {
        public void scanTimeoutCallBack() {
            BarcodeEntity barcodeEntity ;
            isIdle.set(true);
            LogUtility.myLogDebug(TAG,"timeoutCallBack()");
            if(scanCallbackListener!=null) {
                int decodeTime = (int) (System.currentTimeMillis() - decodeStartTime);
                LogUtility.myLogDebug(TAG,"decodeTime = " + decodeTime);
                // A timeout reports result code 0, together with the time elapsed since startScan.
                barcodeEntity= new BarcodeEntity(0, decodeTime);
                scanCallbackListener.onDecodeComplete(barcodeEntity);
            }else {
                LogUtility.myLogDebug(TAG,"scanCallbackListener == null");
            }
        }
    }

}
