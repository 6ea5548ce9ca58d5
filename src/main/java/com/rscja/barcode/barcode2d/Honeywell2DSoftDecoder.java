/*
 * Wraps a native 2D barcode decoder library as one shared BarcodeDecoder instance. The static
 * initializer loads the native libraries; open connects the decoder and starts a worker Runnable,
 * and close stops that worker and disconnects. startScan wakes the worker, which blocks in
 * decodeOnce for up to timeOut milliseconds. It posts each outcome to a main-looper Handler, and
 * the Handler turns it into a BarcodeEntity for the registered DecodeCallback. The decoder's
 * keep-going and multi-read callbacks return the worker's scanning flag, so stopScan can end a
 * wait early. The get/set methods pass settings straight to the same Decoder.
 */
package com.rscja.barcode.barcode2d;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hsm.barcode.DecodeOptions;
import com.hsm.barcode.DecodeWindowing;
import com.hsm.barcode.Decoder;
import com.hsm.barcode.DecoderException;
import com.hsm.barcode.DecoderListener;
import com.hsm.barcode.ImagerProperties;
import com.hsm.barcode.SymbologyConfig;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.scanner.led.ScanLed;
import com.rscja.scanner.led.ScanLedManage;
import com.rscja.utility.LogUtility;
import com.zebra.adc.decoder.SymbologyConfiguration;

public class Honeywell2DSoftDecoder extends BarcodeDecoder{


    static String TAG = "Honeywell2DDecoder";
    /**
     * Single Decoder used by every method here. Settings calls and the worker's decodeOnce all act
     * on this one connection.
     */
    private Decoder decoder = new Decoder();
    /**
     * Worker created by open and set back to null by close. startScan, stopScan and ScanListener
     * only act when it is non-null.
     */
    private ScanThread threadScan = null;
    /**
     * Read on the main thread inside the Handler. If it is null, results are only logged and then
     * dropped.
     */
    private DecodeCallback scanCallbackListener = null;

    private ScanListener decoderListener = new ScanListener();


    /**
     * Helper that applies a symbology setting against the decoder passed to it in
     * SetSymbologySettings.
     */
    private SymbologyConfiguration symbology = new SymbologyConfiguration();

    /**
     * Timeout for each decode, in milliseconds. The default of 10*1000 equals the largest value
     * setTimeOut accepts.
     */
    private int timeOut = 10*1000;

    /**
     * Reset just before each waitForDecode. decodeTime in every posted message is the time elapsed
     * since this moment.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * LED fetched lazily on the first successful open. It is initialised on each open, blinked on
     * each success, and freed by close.
     */
    private ScanLed scanLed = null;

    /**
     * Shared instance returned by getInstance. The private constructor below keeps construction
     * inside this class.
     */
    private static Honeywell2DSoftDecoder honeywell2dScanBarcode = new Honeywell2DSoftDecoder();

    private Honeywell2DSoftDecoder(){

    }

    static {
        // Runs once, at class initialisation. When DeviceConfiguration.isLoadLibrary is false, no
        // native library is loaded here.
        if(DeviceConfiguration.isLoadLibrary) {
            LogUtility.myLogInfo(TAG, "2D library being");
            // On API 28 and above a single library is loaded. Below that, three libraries are
            // loaded in the order shown.
            if (Build.VERSION.SDK_INT >= 28) {
                LogUtility.myLogInfo(TAG, "HSMDecoderBAPI");
                System.loadLibrary("HSMDecoderBAPI");
            }else{
                System.loadLibrary("HsmKil");
                System.loadLibrary("HHPScanInterface");
                System.loadLibrary("HSMDecoderAPI");
            }

        }else {
            LogUtility.myLogInfo(TAG, "不加载so");
        }
    }

    /**
     * Package-private, so outside code gets the decoder only through other classes in this
     * package.
     */
    static Honeywell2DSoftDecoder getInstance(){
        return honeywell2dScanBarcode;
    }


    /**
     * The debug logging reads config fields before the call, so a null config fails with a
     * NullPointerException.
     */
    public boolean SetSymbologySettings(SymbologyConfiguration.BarcodeSymbologyID symbologyID, SymbologyConfig config){
        if(LogUtility.isDebug()){
            LogUtility.myLogDebug(TAG, "SetSymbologySettings()  symbologyID="+symbologyID);
            LogUtility.myLogDebug(TAG, "SetSymbologySettings()  symbolog.Flags="+config.Flags);
            LogUtility.myLogDebug(TAG,"SetSymbologySettings()  symbolog.Mask="+config.Mask);
            LogUtility.myLogDebug(TAG,"SetSymbologySettings()  symbolog.MaxLength="+config.MaxLength);
            LogUtility.myLogDebug(TAG,"SetSymbologySettings()  symbolog.MinLength="+config.MinLength);
        }
        return symbology.SetSymbologySettings(decoder, symbologyID, config);
    }

    /**
     * Order matters here: the worker is stopped before the native decoder is disconnected, so a
     * decode is not cut off mid-call. Then the open flag and the LED are cleared.
     */
    @Override
    public synchronized void close() {
        LogUtility.myLogInfo(TAG, "close begin");
        if(threadScan != null){
            // Clears running and scanning and wakes the worker. An active decode can end early
            // because the keep-going callback now sees false.
            threadScan.exitThread();

            // Polls the decoding flag up to 100 times, 10 ms apart, so close waits about one
            // second at most. After that it goes on to disconnect whether or not the decode has
            // finished.
            for(int k =0; k < 100; k++){
                LogUtility.myLogInfo(TAG, "close   k ="+k);
                try {

                    if(!threadScan.decoding){
                        break;
                    }
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Dropping the worker here lets the next open create and start a fresh one.
            threadScan = null;
        }else{
            LogUtility.myLogInfo(TAG, "close threadScan == null");
        }
        if(decoder != null){
            try {
                // A DecoderException is only logged. setOpen(false) and the LED release still run
                // afterwards.
                decoder.disconnectDecoderLibrary();
                LogUtility.myLogInfo(TAG,"close() succ");
            } catch (DecoderException e) {
                LogUtility.myLogErr(TAG,e.getMessage());
            }
        }else{
            LogUtility.myLogInfo(TAG, "close decoder == null");
        }

        setOpen(false);

        if(scanLed != null){
            scanLed.free();
        }
        LogUtility.myLogInfo(TAG, "close end");

    }

    /**
     * This and the other get/set pass-throughs below forward to the Decoder. Each logs and
     * swallows a DecoderException, so a failed call leaves the argument object or the setting
     * unchanged, with no signal to the caller.
     */
    public void getDecodeOptions(DecodeOptions decodeOptions){
        LogUtility.myLogDebug(TAG, "getDecodeOptions()");
        try {
            decoder.getDecodeOptions(decodeOptions);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "getDecodeOptions()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }

    public void getDecodeWindow(DecodeWindowing.DecodeWindow window){
        LogUtility.myLogDebug(TAG, "getDecodeWindow(DecodeWindow window)");
        try {
            decoder.getDecodeWindow(window);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "getDecodeWindow()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 when the library throws, in place of a mode value.
     */
    public int getDecodeWindowMode(){
        LogUtility.myLogDebug(TAG,"getDecodeWindowMode()");
        try {
            return decoder.getDecodeWindowMode();
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "getDecodeWindowMode()  DecoderException="+e.toString());
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Builds a multi-line text report of engine properties and revisions. Any exception, including
     * one from the string trimming, is turned into a returned message instead of being thrown.
     */
    @Override
    public String getDecoderSVersionInfo(){

        try {

            // Both revision strings are fetched before any output is built, so a failure here
            // skips the whole report.
            String DecoderRev = decoder.getDecoderRevision();
            String CLRev = decoder.getControlLogicRevision();

            // Trim the unnecessary text.
            DecoderRev = DecoderRev.substring(DecoderRev.indexOf(":") + 1,
                    DecoderRev.length() - 1);
            // Each revision keeps the text after the first ':' and drops the last character. For
            // example "X:abc)" becomes "abc". Without a ':', indexOf gives -1, so only the last
            // character is dropped. An empty string throws and is caught below.
            CLRev = CLRev.substring(CLRev.indexOf(":") + 1,
                    CLRev.length() - 1);


            LogUtility.myLogDebug(TAG,"Get imager props...");

            // Filled in by the decoder. Its FirmwareEngineID, Columns, Rows, AimerType and Optics
            // fields are read into the report.
            ImagerProperties ip = new ImagerProperties();
            decoder.getImagerProperties(ip);

            Log.d(TAG, "...Return from imager props");

            // Display the engine, firmware, and revision information.
            StringBuffer sb = new StringBuffer();

            sb.append("== Engine Information ==\n");
            sb.append("EngineID");
            sb.append(": 0x");
            // For example, an engine ID of 255 prints as "0xff", followed by the value from
            // getEngineID in brackets.
            sb.append(Integer.toHexString(ip.FirmwareEngineID));
            sb.append("(");
            sb.append(decoder.getEngineID());
            sb.append(")");

            sb.append("\n");
            sb.append("S/N");
            sb.append(": ");
            sb.append(decoder.getEngineSerialNumber());

            sb.append("\n");
            sb.append("PSoC Rev");
            sb.append(": ");
            sb.append(decoder.getPSOCMajorRev());
            sb.append(".");
            sb.append(decoder.getPSOCMinorRev());

            sb.append("\n");
            sb.append("Cols");
            sb.append(": ");
            sb.append(ip.Columns);
            sb.append(" ");
            sb.append("Rows");
            sb.append(": ");
            sb.append(ip.Rows);

            sb.append("\n");
            sb.append("AimerType");
            sb.append(": ");
            sb.append(ip.AimerType);
            sb.append(" ");
            sb.append("Optics");
            sb.append(": ");
            sb.append(ip.Optics);

            sb.append("\n\n");
            sb.append("== Revision Information ==");
            sb.append("\n");

            sb.append("API");
            sb.append(": ");
            sb.append(decoder.getAPIRevision());

            sb.append("\n");
            sb.append("Decoder");
            sb.append(": ");
            sb.append(DecoderRev);

            sb.append("\n");
            sb.append("DCL");
            sb.append(": ");
            sb.append(CLRev);

            sb.append("\n");
            sb.append("Scan Driver");
            sb.append(": ");
            sb.append(decoder.getScanDriverRevision());

            return sb.toString();


        }catch (Exception ex){
            // The exception text is prefixed so that a caller showing the string can tell it apart
            // from a normal report.
            return "getEngineAndVersionInfo ex:"+ex.toString();
        }
    }

    public void getSymbologyConfig(SymbologyConfig config){
        LogUtility.myLogDebug(TAG, "getSymbologyConfig");
        try {
            decoder.getSymbologyConfig(config);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "getSymbologyConfig()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }

    public void getSymbologyConfigDefaults(SymbologyConfig config){
        LogUtility.myLogDebug(TAG, "getSymbologyConfigDefaults");
        try {
            decoder.getSymbologyConfigDefaults(config);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "getSymbologyConfigDefaults()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Both range getters return -1 when the library throws.
     */
    public int getSymbologyMaxRange(int symID){
        LogUtility.myLogDebug(TAG,"getSymbologyMaxRange()  symID="+symID);
        try {
            return decoder.getSymbologyMaxRange(symID);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "getSymbologyMaxRange()  DecoderException="+e.toString());
            e.printStackTrace();
        }
        return -1;
    }

    public int getSymbologyMinRange(int symID){
        LogUtility.myLogDebug(TAG,"getSymbologyMinRange()  symID="+symID);
        try {
            return decoder.getSymbologyMinRange(symID);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "getSymbologyMinRange()  DecoderException="+e.toString());
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 打开内置扫描头
     * @param ctx 上下文
     * @return false 失败
     */
    @Override
    public synchronized boolean open(Context ctx) {

        // Repeated opens are accepted without reconnecting or starting a second worker.
        if(isOpen()){
            LogUtility.myLogInfo(TAG,"open() 扫描头已经打开!");
            return true;
        }

        // The context is needed for the worker's main-looper Handler and for LED init, so a null
        // context fails before anything is connected.
        if(ctx == null){
            return false;
        }
        try {
            LogUtility.myLogInfo(TAG,"open begin");
            // Connecting comes first. If it throws, no worker is started and the catch marks the
            // decoder closed.
            decoder.connectDecoderLibrary();
            // Only one worker is made per open/close cycle, because close resets threadScan to
            // null.
            if(threadScan == null){
                threadScan = new ScanThread(ctx);
                new Thread(threadScan).start();
            }

            LogUtility.myLogInfo(TAG,"open ok");
            // Registers the listener whose callbacks read the worker's scanning flag during
            // waitForDecode.
            decoder.setDecoderListeners(decoderListener);

            // Marked open before LED setup. The worker's run and startScanning check this flag
            // before decoding.
            setOpen(true);

            // The LED comes from ScanLedManage and may be null, in which case LED handling is
            // skipped here and in close.
            if(scanLed == null) {
                scanLed = ScanLedManage.getInstance().getScanLed();
            }
            if(scanLed != null){
                scanLed.init(ctx);
            }

        } catch (Exception e) {
            // Any failure, including LED init, reports failure. A worker started earlier in this
            // call stays in threadScan.
            setOpen(false);
            LogUtility.myLogErr(TAG,e.getMessage());
            return false;
        }
        return true;
    }

    public void setDecodeAttemptLimit(int limit){
        LogUtility.myLogDebug(TAG,"setDecodeAttemptLimit()  limit="+limit);
        try {
            decoder.setDecodeAttemptLimit(limit);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "setDecodeAttemptLimit()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void setDecodeCallback(DecodeCallback listener){
        // Can be replaced at any time. The Handler reads the current value each time it handles a
        // message.
        this.scanCallbackListener = listener;
    }

    public void setDecodeOptions(DecodeOptions options){
        LogUtility.myLogDebug(TAG, "setDecodeOptions()");
        try {
            decoder.setDecodeOptions(options);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "setDecodeOptions()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }

    public void setDecodeParameter(int menutag, int value){
        LogUtility.myLogDebug(TAG, "setDecodeParameter()  menutag="+menutag+"  value="+value);

        // Called directly, with no DecoderException handling, unlike the other setters.
        decoder.setDecodeParameter(menutag, value);
    }

    public void setDecodeWindow(DecodeWindowing.DecodeWindow window){
        LogUtility.myLogDebug(TAG, "setDecodeWindow(DecodeWindow window)");
        try {
            decoder.setDecodeWindow(window);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG,"setDecodeWindow()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }

    public void setDecodeWindowMode(int nMode){
        LogUtility.myLogDebug(TAG,"setDecodeWindowMode()  nMode="+nMode);
        try {
            decoder.setDecodeWindowMode(nMode);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "setDecodeWindowMode()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }

    public void setLightsMode(int mode){
        LogUtility.myLogDebug(TAG,"setLightsMode()  Mode="+mode);
        try {
            decoder.setLightsMode(mode);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "setLightsMode()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }

    public void setShowDecodeWindow(int nMode){
        LogUtility.myLogDebug(TAG,"setShowDecodeWindow()  nMode="+nMode);
        try {
            decoder.setShowDecodeWindow(nMode);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG,"setShowDecodeWindow()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }

    public void setSymbologyConfig(SymbologyConfig config){
        LogUtility.myLogDebug(TAG,"setSymbologyConfig");
        try {
            decoder.setSymbologyConfig(config);
        } catch (DecoderException e) {
            LogUtility.myLogDebug(TAG, "setSymbologyConfig()  DecoderException="+e.toString());
            e.printStackTrace();
        }
    }


    /**
     * 设置单次扫描超时时间
     * @param timeOut 1 - 10， 单位秒。
     */
    @Override
    public void setTimeOut(int timeOut) {
        LogUtility.myLogDebug(TAG, "setTimeOut()  timeOut="+timeOut);
        // Takes seconds, not milliseconds. For example, 3 is stored as 3000. Values such as 0 or
        // 11 throw before the field is changed.
        if(timeOut<1||timeOut>10){
            throw new IllegalArgumentException("invalid argument!");
        }
        this.timeOut = timeOut*1000;
    }



    /**
     * Worker that waits on lock until a scan is requested, runs one decode, and posts the result
     * to the main thread. It loops like this until exitThread.
     */
    private final class ScanThread implements Runnable {

        /**
         * Bound to the context's main looper, so DecodeCallback and LED calls run on the main
         * thread and not on the worker.
         */
        private Handler handler;
        /**
         * Keeps the run loop alive. It is cleared only by exitThread.
         */
        private volatile boolean running = false;
        /**
         * Set under lock by startScanning. It is cleared by stopScanning, by exitThread, or at the
         * end of a decode, and it is returned to the decoder's keep-going callback.
         */
        private volatile boolean scanning = false;
        /** True while decodeOnce runs, so that close waits for the decode to end. */
        private volatile boolean decoding = false;
        /** Counts the scans started, so that a decode can tell whether another was asked for. */
        private volatile int scanRequests = 0;
        /**
         * Guards the wait/notify handshake between run, startScanning and exitThread, and the
         * check of scanRequests at the end of decodeOnce.
         */
        private Object lock = new Object();

        private Context ctx;

        /**
         * Message what codes. The Handler maps success to result code 1, timeout to 0, cancel to
         * -1 and fail to -3. Any other what value, such as decodeOnce's initial 2, matches no case
         * and is ignored.
         */
        private final int successCode = 1;
        private final int failCode = -2;
        private final int timeoutCode = 0;
        private final int cancelCode = -1;

        public ScanThread(Context ctx) {

            this.ctx = ctx;
            running = true;
            scanning = false; //is scanning

            // An anonymous subclass that overrides handleMessage. arg2 always carries the decode
            // time, and arg1 and obj are used only on success.
            handler = new Handler(ctx.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    BarcodeEntity code;
                    byte[] barcodeBytes;
                    int codeId;
                    int decodeTime;

                    decodeTime = msg.arg2;
                    switch (msg.what) {
                        case failCode:
                            LogUtility.myLogDebug(TAG, "handler decode fail decodeTime="+decodeTime);
                            if (scanCallbackListener != null) {
                                // Failure, cancel and timeout results carry only a result code and
                                // a time, with no barcode data.
                                code = new BarcodeEntity(-3, decodeTime);
                                scanCallbackListener.onDecodeComplete(code);
                            }else {
                                LogUtility.myLogDebug(TAG, "handler scanCallbackListener ==  null");
                            }
                            break;

                        case cancelCode:
                            LogUtility.myLogDebug(TAG, "handler decode cancel   decodeTime="+decodeTime);
                            if (scanCallbackListener != null) {
                                code = new BarcodeEntity(-1, decodeTime);
                                scanCallbackListener.onDecodeComplete(code);

                            }else {
                                LogUtility.myLogDebug(TAG, "handler scanCallbackListener ==  null");
                            }

                            break;
                        case timeoutCode:
                            LogUtility.myLogDebug(TAG, "handler decode fail timeOut   decodeTime="+decodeTime);
                            if (scanCallbackListener != null) {
                                code = new BarcodeEntity(0, decodeTime);
                                scanCallbackListener.onDecodeComplete(code);
                            }else {
                                LogUtility.myLogDebug(TAG, "handler scanCallbackListener ==  null");
                            }

                            break;
                        case successCode:

                            LogUtility.myLogDebug(TAG, "handler decode success");
                            if (scanCallbackListener != null) {
                                barcodeBytes = (byte[]) msg.obj;
                                codeId = msg.arg1;
                                if (LogUtility.isDebug()) {
                                    LogUtility.myLogDebug(TAG, "handler barcodeId =" + codeId);
                                    LogUtility.myLogDebug(TAG, "handler decodeTime =" + decodeTime);
                                    LogUtility.myLogDebug(TAG, "handler barcode =" + new String(barcodeBytes));
                                }
                                // The LED blinks before the callback runs, and only on success.
                                if(scanLed != null){
                                    scanLed.blink();
                                }
                                code = new BarcodeEntity();
                                code.setBarcodeBytesData(barcodeBytes);
                                // The text is built from all the bytes using the platform default
                                // charset. The raw bytes are also kept in the entity.
                                code.setBarcodeData(new String(barcodeBytes, 0, barcodeBytes.length));
                                code.setDecodeTime(decodeTime);
                                code.setResultCode(1);
                                code.setBarcodeSymbology(codeId);
                                scanCallbackListener.onDecodeComplete(code);
                            }else {
                                LogUtility.myLogDebug(TAG, "handler scanCallbackListener ==  null");
                            }

                            break;
                    }

                }
            };
        }

        /**
         * Only clears the flag. A decode in progress notices it through the keep-going callback,
         * not through any interrupt.
         */
        private void stopScanning() {
            LogUtility.myLogDebug(TAG, "stopBarcode");
            scanning = false;
        }

        private void decodeOnce(){
            byte barcodeBytes[];
            int barcodeLength;
            byte codeId;
            int decodeTime;
            Message msg = null;
            // 2 is not handled by the handler, so no callback is sent
            int status = 2;

            // Reached when run wakes with no scan pending, for example after exitThread. In that
            // case no decode or message happens.
            if (scanning) {
                decoding = true;
                // Snapshot of the request count at the start. It is compared at the end to tell
                // whether a new scan was asked for while this one ran.
                int request = scanRequests;
                try {

                    LogUtility.myLogInfo(TAG,"decoder timeOut="+timeOut);
                    // Measured here, not in startScanning, so decodeTime covers only the native
                    // wait and the result reading.
                    startTime = System.currentTimeMillis();
                    // Blocks this worker for up to timeOut ms. It ends normally with a barcode, or
                    // throws with an error code that is mapped below.
                    decoder.waitForDecode(timeOut);

                    barcodeBytes = decoder.getBarcodeByteData();
                    barcodeLength = decoder.getBarcodeLength();
                    codeId = decoder.getBarcodeCodeID();
                    LogUtility.myLogInfo(TAG,"scan resultLeng="+barcodeLength);
                    // A return with no data leaves msg null and status at 2. The fallback below
                    // then posts a message the Handler ignores, so no callback is made.
                    if (barcodeLength > 0 && barcodeBytes != null && barcodeBytes.length > 0) {
                        if(handler!=null) {
                            // For example, if startTime was 1000 and the read finishes at 1350,
                            // decodeTime is 350 ms.
                            decodeTime = (int) (System.currentTimeMillis() - startTime);
                            msg = handler.obtainMessage();
                            msg.what = successCode;
                            // codeId is a byte, so it is sign-extended into arg1. Code IDs above
                            // 0x7F arrive as negative ints.
                            msg.arg1 = codeId;
                            msg.arg2 = decodeTime;
                            msg.obj = barcodeBytes;
                            handler.sendMessage(msg);
                        }else {
                            LogUtility.myLogDebug(TAG, "handler==null");
                        }
                    }

                } catch (DecoderException e) {

                    LogUtility.myLogErr(TAG, "霍尼扫描头出现异常 DecoderException "+e.getErrorCode());
                    // 5: timeout, 11: canceled, 6: RESULT_ERR_NOIMAGE
                    if (e.getErrorCode() == 5) {
                        // Any error code other than 5, 11 or 6 leaves status at 2, so the caller
                        // is not called back.
                        status = timeoutCode;
                    } else if (e.getErrorCode() == 11) {
                        status = cancelCode;
                    }else if(e.getErrorCode() == 6){
                        status = failCode;
                        LogUtility.myLogErr(TAG, "出现 RESULT_ERR_NOIMAGE 异常!");
                    }

                }

                // msg is still null after any exception, or after a return without data. Either
                // way, one status message is posted with the elapsed time.
                if(msg == null){


                    if(handler!=null) {
                        decodeTime = (int) (System.currentTimeMillis() - startTime);
                        msg = handler.obtainMessage();
                        msg.what = status;
                        msg.arg2 = decodeTime;
                        handler.sendMessage(msg);
                    }

                }

                // Cleared after every attempt so the next startScanning is accepted, unless a scan
                // was stopped and started again during this one: that scan gets a decode of its own.
                synchronized (lock) {
                    // Example: scanRequests is 4 when the decode starts. stopScan and then
                    // startScan during the wait raise it to 5. Since 4 != 5, scanning stays true,
                    // and run goes straight into another decode.
                    if (request == scanRequests) {
                        scanning = false;
                    }
                }
                // Cleared last, so close's polling loop sees false only after the result has been
                // posted.
                decoding = false;
            }else{
                LogUtility.myLogDebug(TAG, "扫描中!");
            }
        }

        @Override
        public void run() {
            // Loops until exitThread clears running. Each pass handles at most one decode.
            while (running) {
                synchronized (lock) {
                    try {
                        // The worker sleeps here until startScanning or exitThread calls
                        // notifyAll, and only while there is nothing to do, so a scan started
                        // before it waits is not missed.
                        while (running && !scanning) {
                            lock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                LogUtility.myLogInfo(TAG,"waitScanBarcode");
                // A wake-up while the decoder is closed does not decode. With scanning still true,
                // the inner wait is skipped and the loop comes back here again.
                if(isOpen()){
                    decodeOnce();
                }else{
                    LogUtility.myLogDebug(TAG, "扫描头未打开!");
                }

            }
        }

        /**
         * Called by close. It ends the run loop without interrupting a native wait in progress.
         */
        private void exitThread() {
            LogUtility.myLogDebug(TAG, "exitThread");
            scanning = false;

            // Both flags are set before notifyAll, so the woken worker leaves its inner wait and
            // then exits the outer loop.
            running = false;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        /**
         * Returns false when the decoder is not open or a scan is already pending or running. In
         * either case nothing is queued.
         */
        private boolean startScanning() {
            LogUtility.myLogDebug(TAG, "scanBarcode");
            if(!isOpen()){
                LogUtility.myLogDebug(TAG, "扫描头未打开");
                return false;
            }else{
                // This check is outside lock. The synchronized startScan on the outer instance
                // keeps two callers from both passing it.
                if(scanning){
                    LogUtility.myLogDebug(TAG, "还在扫描中!");
                    return false;
                }

            }
            // Setting the flag, counting the request and notifying all happen under lock, so a
            // waiting worker cannot miss the wake-up.
            synchronized (lock) {
                scanning = true;
                scanRequests++;
                lock.notifyAll();
            }
            return true;
        }

        /**
         * Read by ScanListener from inside the native decode, so stopScan can stop the decoder.
         */
        public boolean isScanning() {
            return scanning;
        }
    }

    /**
     * Callbacks made by the decoder during waitForDecode. Returning the scanning flag lets the
     * decode go on while a scan is active and stop once stopScan or close clears it.
     */
    private class ScanListener implements DecoderListener {

        @Override
        public boolean onKeepGoingCallback() {
            if (threadScan != null){
                LogUtility.myLogDebug(TAG,"getIsScaning()="+threadScan.isScanning());
                return threadScan.isScanning();
            }

            // With no worker, both callbacks return true and do not ask the decoder to stop.
            return true;
        }

        @Override
        public boolean onMultiReadCallback() {
            if (threadScan != null){
                LogUtility.myLogDebug(TAG,"getIsScaning()="+threadScan.isScanning());
                return threadScan.isScanning();
            }

            return true;
        }

    }

    /**
     * Synchronized on this instance together with open, close and stopScan, so a scan cannot start
     * while open or close is running.
     */
    @Override
    public synchronized boolean startScan() {
        if (threadScan != null) {
            LogUtility.myLogDebug(TAG, "startScan()");
            return threadScan.startScanning();
        } else {
            LogUtility.myLogDebug(TAG, "threadScan==null");
            return false;
        }

    }

    /**
     * Returns without waiting. The outcome of the stopped decode still arrives later through the
     * Handler.
     */
    @Override
    public synchronized void stopScan(){
        if (threadScan != null){
            LogUtility.myLogDebug(TAG, "stopScan()");
            threadScan.stopScanning();
        }else {
            LogUtility.myLogDebug(TAG, "threadScan==null");
        }
    }
}
