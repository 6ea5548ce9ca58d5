/*
 * Drives a barcode scan engine through the EVL library. open() creates the EVL instance with this
 * object as its observer, registers a result manager and an event manager, and fetches the command
 * manager that later commands go through. The library reports activity through
 * NotificationCallback, which only posts a message to a Handler on the main looper, so results,
 * events and timeouts are processed on that thread one at a time. startScan() arms a delayed
 * timeout message and starts a scan phase; a decoded result or stopScan() removes that message.
 * Both results and timeouts reach the caller as BarcodeEntity objects through the DecodeCallback.
 */
package com.rscja.barcode.barcode2d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.datalogic.iptech.evl.EvlManager;
import com.datalogic.iptech.evl.IEvlObserver;
import com.datalogic.iptech.evl.command.EvlCommandManager;
import com.datalogic.iptech.evl.command.EvlProperty;
import com.datalogic.iptech.evl.event.EvlEventManager;
import com.datalogic.iptech.evl.event.EvlEventRegistrationParams;
import com.datalogic.iptech.evl.result.EvlResult;
import com.datalogic.iptech.evl.result.EvlResultManager;
import com.datalogic.iptech.evl.result.EvlResultRegistrationParams;
import com.datalogic.iptech.evl.utils.EVLException;
import com.mobydata.NativeLib;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.scanner.led.ScanLed;
import com.rscja.scanner.led.ScanLedManage;
import com.rscja.utility.FileUtility;
import com.rscja.utility.LogUtility;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

// MobyData 扫描头驱动
public class MobyDataDecoder extends BarcodeDecoder implements IEvlObserver {
	static String TAG = MobyDataDecoder.class.getSimpleName();
	/**
	 * Holds the most recent event drained by the handler, other than event 14. startScan() resets
	 * it to -1.
	 */
	private int lastEvent = -1 ;
	NativeLib nativeLib = new NativeLib();
    /**
     * Set by startScan() and subtracted from the current time to give the decode time, in
     * milliseconds, for both results and timeouts.
     */
    private long decodeStartTime = System.currentTimeMillis() ;
    /**
     * Timeout in milliseconds, so the default is 10 seconds; setTimeOut() converts from seconds.
     */
    private int decodeTimeout = 10000;

    private EvlResultManager resultManager = null;
    private EvlCommandManager commandManager = null;
    private EvlEventManager evEventManager = null;
    /**
     * Fetched when the singleton is constructed, so it is already set before open() runs and
     * close() can use it even if open() never succeeded.
     */
    private EvlManager evlManager = EvlManager.getEvlInstance();

    private com.rscja.barcode.BarcodeDecoder.DecodeCallback scanCallbackListener = null;
    private static MobyDataDecoder mobyDataDecoder = null;
    private ScanHandler mHandler = null;

    /**
     * True while no scan phase is believed active. startScan() clears it; stopScan(), close() and
     * a failed start set it back to true.
     */
    private AtomicBoolean isIdle = new AtomicBoolean(true);

	static{
		// The native library is loaded only when the device configuration asks for it. The
		// singleton is built after this step, so its field initializers, which create NativeLib
		// and fetch the EVL instance, run after the load.
		if(DeviceConfiguration.isLoadLibrary) {
			LogUtility.myLogInfo(TAG,"System.loadLibrary(hwtoevl) being");
			System.loadLibrary("hwtoevl");
			LogUtility.myLogInfo(TAG,"System.loadLibrary(hwtoevl) end");
		}else{
			LogUtility.myLogInfo(TAG,"不加载so");
		}
		mobyDataDecoder = new MobyDataDecoder();
	}

	/**
	 * Private, so the only instance is the one the static block creates and getInstance() returns.
	 */
	private MobyDataDecoder() {

	}

	static MobyDataDecoder getInstance() {
		return mobyDataDecoder;
	}

	/**
	 * Bounded to 1024 entries and emptied at the start of every open() call.
	 */
	protected LinkedBlockingQueue<BarcodeEntity> queueBarcode = new LinkedBlockingQueue<BarcodeEntity>(1024);
	Context context = null;
	ScanLed scanLed = null;

	@Override
	public synchronized boolean open(Context context) {
		// These run before any check, so even a repeat open() on an already open scanner empties
		// the queue.
		queueBarcode.clear();
		this.context = context;

		if(context==null){
			return false;
		}
        // A second open() returns true without creating the EVL managers again.
        if(isOpen()){
            LogUtility.myLogInfo(TAG, "open() 扫描头已经打开!");
    		return true;
        }

		try {
			// Registers this object as the observer that receives NotificationCallback. Only a
			// return of 1 counts as success; any other value returns false before any manager
			// exists.
			int nRet = evlManager.EVLCreate(this);
			if (nRet != 1) {
				LogUtility.myLogErr(TAG, "EVLCreate returned: " + nRet);
				return false;
			}

            // The handler is created once and reused across close/open cycles. Because it is bound
            // to the main looper, handleMessage runs on that thread whichever thread the library
            // calls back on.
            if(mHandler==null){
                LogUtility.myLogInfo(TAG, " mHandler = new ScanHandler())");
                mHandler = new ScanHandler( context.getMainLooper());
            }

			EvlResultRegistrationParams params = new EvlResultRegistrationParams();

			resultManager = evlManager.CreateResultManager(params);
			LogUtility.myLogInfo(TAG, "ResultManager id is: "+ resultManager.GetID());

			EvlEventRegistrationParams eventParams = new EvlEventRegistrationParams();
			// The event manager is registered with event type 224. Its ID is what
			// NotificationCallback compares incoming notifications against.
			eventParams.eventType = 224;

			evEventManager = evlManager.CreateEventManager(eventParams);
			LogUtility.myLogInfo(TAG, "EventManager id is "+ evEventManager.GetID());
			//Get the command manager
			commandManager = evlManager.GetCommandManager();

			// Properties 152 and 17011 are read only to log them as the EVL and decoder library
			// versions. Their return codes are not checked.
			EvlProperty evlVersionProp = new EvlProperty(152);
			commandManager.GetProperty(evlVersionProp);
			LogUtility.myLogInfo(TAG, "EVL Version: " + evlVersionProp.toString());

			EvlProperty prop = new EvlProperty(17011);
			commandManager.GetProperty(prop);
			LogUtility.myLogInfo(TAG, "Dec lib Version: " + prop.toString());

			// The LED is looked up once, then initialised with the context on every successful
			// open; close() frees it.
			if(scanLed==null){
				scanLed = ScanLedManage.getInstance().getScanLed();
			}
			if(scanLed!=null) {
				scanLed.init(context);
			}

			// The scanner is marked open only after every step above completed. An exception in
			// any of them leaves it marked closed.
			setOpen(true);
			LogUtility.myLogInfo(TAG, "open() 成功!");
			return true;
		}catch (EVLException ex)
		{
		   	LogUtility.myLogErr(TAG, "open EVL exception: " + ex.toString());
			// After an EVL failure, the instance created above is torn down and any error from
			// that teardown is ignored. Other exception types skip this teardown.
			try {
				evlManager.EVLDestroy();
			} catch (EVLException e) {
			}
		}catch (Exception ex){
			LogUtility.myLogErr(TAG, "open Exception: " + ex.toString());
		}
		LogUtility.myLogErr(TAG, "open() 失败!");
		return false;
	}

	@Override
	public synchronized void close() {
        LogUtility.myLogInfo(TAG, "close()");
		try {
			if(evlManager!=null){
				// Called whenever close() runs, even if open() never succeeded. Its return code is
				// only logged.
				int nRet = evlManager.EVLDestroy();
				LogUtility.myLogInfo(TAG, "close nRet= "+nRet);
			}
		} catch (EVLException ex) {
			LogUtility.myLogErr(TAG, "close EVLException: " + ex.toString());
		}
		// Runs even if EVLDestroy threw, so afterwards the scanner is marked closed and idle on
		// every path.
		isIdle.set(true);
        setOpen(false);
		if(scanLed!=null){
			scanLed.free();
		}
	}

	@Override
	public synchronized boolean startScan() {
		try {
			// Returns false when open() never set commandManager, when the scanner is closed, when
			// a scan is already active, or when PhaseOn does not return 1.
			if(commandManager!=null) {
                if(!isOpen()){
                    LogUtility.myLogInfo(TAG, "startScan()   isOpen==false");
                    return false;
                }
                // The check and the set happen inside a synchronized method, so concurrent
                // startScan() and stopScan() calls cannot interleave here.
                if(isIdle.get()) {
                    isIdle.set(false);
                    // The start time is taken before PhaseOn, so the reported decode time includes
                    // that call.
                    decodeStartTime = System.currentTimeMillis();
                    LogUtility.myLogDebug(TAG, "scanner.doStart()  decodeStartTime=" + decodeStartTime);
                    lastEvent = -1 ;
                    LogUtility.myLogInfo(TAG, "startScan()  PhaseOn begin " );
                    int nRet = commandManager.PhaseOn();
                    LogUtility.myLogDebug(TAG, "startScan() PhaseOn end nRet: " + nRet);
                    // The timeout is armed only after a successful start. With the default 10000
                    // ms, RESULT_TIMEOUT arrives 10 s later unless a result or stopScan() removes
                    // it first.
                    if(nRet==1) {
                        sendTimeOutMessages();
                        return true;
                    }else{
                        LogUtility.myLogDebug(TAG, "idata startScan() fail");
                        isIdle.set(true);
                    }
                }else{
                    LogUtility.myLogDebug(TAG, "还在扫描中,startScan不执行!");
                }
			}else{
				LogUtility.myLogErr(TAG, "commandManager==null");
			}
		} catch (EVLException ex) {
            LogUtility.myLogErr(TAG, "startScan() EVLException: " + ex.toString());
            // An EVL error while starting closes the whole decoder, so the caller must call open()
            // again before scanning.
            isIdle.set(true);
            close();
		}
		return false;
	}

	@Override
	public synchronized void stopScan() {
		try {
            if(!isOpen()){
                LogUtility.myLogDebug(TAG, "stopScan()   isOpen==false");
                return ;
            }
			if(commandManager!=null) {
                // The pending timeout is removed before the idle check, so it is cancelled even
                // when no phase is active.
                removeTimeOutMessages();
                // PhaseOff is sent only while a scan is believed active. Its return code is only
                // logged.
                if(!isIdle.get()) {
                    LogUtility.myLogDebug(TAG, "stopScan() PhaseOff  begin ");
                    int nRet = commandManager.PhaseOff();
                    LogUtility.myLogDebug(TAG, "stopScan() PhaseOff nRet: " + nRet);
                }else{
                    LogUtility.myLogDebug(TAG, "没有扫描所以stopScan()不执行");
                }
			}else{
				LogUtility.myLogErr(TAG, "commandManager==null");
			}
		} catch (EVLException ex) {
            LogUtility.myLogErr(TAG, "stopScan EVLException: " + ex.toString());
            close();
		}
        // Reached on every path past the open check, including after an exception has already
        // called close().
        isIdle.set(true);
	}

	@Override
	public void setDecodeCallback(com.rscja.barcode.BarcodeDecoder.DecodeCallback callback){
		this.scanCallbackListener = callback;
	}

    @Override
    public void setTimeOut(int timeOut)
    {
        // Converts seconds to milliseconds, for example 5 gives 5000. The value is read when the
        // timeout is armed, so it takes effect from the next startScan().
        this.decodeTimeout = timeOut*1000;
    }

    private void sendEventMessages()
    {
        // The handler exists only after the first successful open(). Before that, these helpers do
        // nothing.
        if(mHandler!=null)
            mHandler.sendEmptyMessage(EVENT_NOTITY);
    }

    private void sendSuccessMessages()
    {
        if(mHandler!=null)
            mHandler.sendEmptyMessage(RESULT_SUCCESS);
    }

    private void sendTimeOutMessages()
    {
        // Delayed by decodeTimeout as read at the moment of sending.
        if(mHandler!=null)
            mHandler.sendEmptyMessageDelayed(RESULT_TIMEOUT, decodeTimeout);
    }

    private void removeTimeOutMessages()
    {
        if(mHandler!=null)
            mHandler.removeMessages(RESULT_TIMEOUT);
    }

    /**
     * Message codes for the handler: RESULT_TIMEOUT is 4081, and EVENT_NOTITY is 1, so all three
     * codes are distinct.
     */
    private static final int RESULT_SUCCESS = 4080;
    private static final int RESULT_TIMEOUT = RESULT_SUCCESS + 1;
    /**
     * Posted by sendEventMessages().
     */
    private static final int EVENT_NOTITY = 1;

    /**
     * Processes the three message kinds one at a time on the looper it was built with.
     */
    class ScanHandler extends Handler
    {
        public ScanHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what)
            {
                case EVENT_NOTITY:

                    try {
                        // Drains every pending event until GetEvent returns 0. Event 14 is only
                        // logged, under the hardware-failure label; every other event overwrites
                        // lastEvent.
                        int event = evEventManager.GetEvent();
                        while (event != 0) {
                            LogUtility.myLogDebug(TAG, "handleMessage ==>evEventManager Event received: " + event);
                            if (event == 14) {
                                LogUtility.myLogDebug(TAG, "handleMessage ==>evEventManager Hardware failure");
                            } else {
                                LogUtility.myLogDebug(TAG, "handleMessage ==>evEventManager lastEvent=" + lastEvent);
                                lastEvent = event;
                            }

                            event = evEventManager.GetEvent();
                        }
                    }catch (EVLException ex)
                    {
                        LogUtility.myLogErr(TAG, "handleMessage ==>evEventManager   EVLException  ex=" + ex.toString());
                    }

                    break;

                case RESULT_SUCCESS:
						LogUtility.myLogDebug(TAG, "handleMessage DECODE_COMPLETE ");
                        // Removing the timeout first keeps a successful decode from also producing
                        // a timeout callback.
                        removeTimeOutMessages();

                    try {
						// Drains results until GetResult returns null. Each result produces its
						// own callback, so one notification can deliver several barcodes.
						EvlResult res = resultManager.GetResult();
						while (res != null) {
                            // The text is built from the first stringLength bytes using the
                            // platform default charset. The entity receives the whole stringValue
                            // array as it is.
                            String barcodeData = new String(res.stringValue, 0, res.stringLength);
                            LogUtility.myLogDebug(TAG, "handleMessage DECODE_COMPLETE barcode=" + barcodeData);
                            if (scanCallbackListener != null) {
                                // Elapsed time since the last startScan(): a start at 1000 ms and
                                // a result at 1350 ms give 350.
                                int decodeTime = (int) (System.currentTimeMillis() - decodeStartTime);
                                // The LED blinks only when a listener is set; otherwise the result
                                // is just logged and skipped.
                                if(scanLed!=null) {
                                    scanLed.blink();
                                }
                                BarcodeEntity entity = new BarcodeEntity();
                                entity.setBarcodeBytesData(res.stringValue);
                                entity.setBarcodeData(barcodeData);
                                entity.setDecodeTime(decodeTime);
                                // A result code of 1 marks a decoded barcode, while the timeout
                                // path builds its entity with code 0.
                                entity.setResultCode(1);
                                entity.setBarcodeSymbology(res.symbology);

                                scanCallbackListener.onDecodeComplete(entity);
                            } else {
                                LogUtility.myLogDebug(TAG, "scanCallbackListener == null");
                            }
							res = resultManager.GetResult();
                        }
                    } catch (EVLException e) {
                        // An EVL error stops the loop, so no further results are processed for
                        // this message.
                        e.printStackTrace();
                    }

                    break;
                // The timeout only notifies the listener with code 0 and the elapsed time. It does
                // not send PhaseOff or change isIdle.
                case RESULT_TIMEOUT:
					LogUtility.myLogDebug(TAG, "handleMessage timeout ");
                    if (scanCallbackListener != null)
                    {
                        int decodeTime = (int) (System.currentTimeMillis() - decodeStartTime);
                        BarcodeEntity entity = new BarcodeEntity(0, decodeTime);
                        scanCallbackListener.onDecodeComplete(entity);

                    } else {
						LogUtility.myLogDebug(TAG, "scanCallbackListener == null");
                    }
                    break;
                default:
                    break;
            }
        }
    }


	/**
	 * Writes are bracketed by OpenConfig and CloseConfig. The method returns true only when
	 * SetProperties returns 1 and no EVL error occurs.
	 */
	public boolean setBarcodeConfig(EvlProperty[] props) {
		LogUtility.myLogDebug(TAG, "setBarcodeConfig() Props=" + props);
		try {
            if(commandManager!=null) {
				commandManager.OpenConfig();
				int nRet = commandManager.SetProperties(props);
				commandManager.CloseConfig();

                if (1 == nRet ) {
					return true;
				}
            }else{
            	LogUtility.myLogErr(TAG, "commandManager==null");
            }
		} catch (EVLException ex) {
			LogUtility.myLogErr(TAG, "setConfig EVLException: " + ex.toString());
		}
		return false;
	}

	/**
	 * Reads without opening a config session and fills in the values of the passed properties. It
	 * returns true only when GetProperties returns 1.
	 */
	public boolean getBarcodeConfig(EvlProperty[] props) {
		LogUtility.myLogDebug(TAG, "getBarcodeConfig()");
		try {
            if(commandManager!=null) {
                int nRet = commandManager.GetProperties(props);
                if (1 == nRet ) {
                    return true;
                }
            }else{
            	LogUtility.myLogErr(TAG, "commandManager==null");
            }
		} catch (EVLException ex) {
			LogUtility.myLogErr(TAG, "getBarcodeConfig EVLException: " + ex.toString());
		}
		return false;
	}

	/**
	 * Single-property form of the read above, with the same success rule.
	 */
	public boolean getBarcodeConfig(EvlProperty prop) {
		LogUtility.myLogDebug(TAG, "getBarcodeConfig()");
		try {
            if(commandManager!=null) {
                int nRet = commandManager.GetProperty(prop);
                if (1 == nRet ) {
                    return true;
                }
            }else{
            	LogUtility.myLogErr(TAG, "commandManager==null");
            }
		} catch (EVLException ex) {
			LogUtility.myLogErr(TAG, "setConfig EVLException: " + ex.toString());
		}
		return false;
	}


	/**
	 * Called by the library. It only compares the ID with the two managers registered in open()
	 * and posts a message, so the actual work happens on the handler's looper. An ID matching
	 * neither manager is only logged.
	 */
	public void NotificationCallback(long notificationID)
	{
		if (notificationID == resultManager.GetID())
		{
			sendSuccessMessages();
		}
		else if (notificationID == evEventManager.GetID())
		{
			sendEventMessages();
		}
		else
		{
			LogUtility.myLogErr(TAG, "Arrived unmanaged event");
		}
	}

    /**
     * Maps a symbology ID to a name, for example 9930 gives "QR". Any ID not listed gives
     * "UNKNOWN".
     */
    public String getBarcodeName(int barcodeID) {
        String barcodeName = "UNKNOWN";
        switch (barcodeID) {
            case 9700:
                barcodeName = "DIGIMARC_GENERIC_PAYLOAD_DATA";
                break;
            case 9702:
                barcodeName = "USER_SCRIPT_CUSTOM_PAYLOAD";
                break;
            case 9896:
                barcodeName = "ISBT";
                break;
            case 9898:
                barcodeName = "UCC_COMPOSITE";
                break;
            case 9900:
                barcodeName = "DATAMATRIX";
                break;
            case 9902:
                barcodeName = "PDF";
                break;
            case 9904:
                barcodeName = "CODE128";
                break;
            case 9906:
                barcodeName = "CODE39";
                break;
            case 9908:
                barcodeName = "CODE93";
                break;
            case 9910:
                barcodeName = "CODABAR";
                break;
            case 9912:
                barcodeName = "I25";
                break;
            case 9914:
                barcodeName = "EAN";
                break;
            case 9916:
                barcodeName = "POSTAL_CANADIAN";
                break;
            case 9918:
                barcodeName = "POSTAL_AUSTRALIAN";
                break;
            case 9920:
                barcodeName = "POSTAL_JAPANESE";
                break;
            case 9922:
                barcodeName = "POSTAL_PLANET";
                break;
            case 9924:
                barcodeName = "POSTAL_POSTNET";
                break;
            case 9926:
                barcodeName = "POSTAL_RM4SCC";
                break;
            case 9928:
                barcodeName = "POSTAL_KIX";
                break;
            case 9930:
                barcodeName = "QR";
                break;
            case 9932:
                barcodeName = "RSS_14";
                break;
            case 9934:
                barcodeName = "RSS_14_STACKED";
                break;
            case 9936:
                barcodeName = "RSS_LIMITED";
                break;
            case 9938:
                barcodeName = "RSS_EXPANDED";
                break;
            case 9940:
                barcodeName = "RSS_EXPANDED_STACKED";
                break;
            case 9942:
                barcodeName = "MICROPDF";
                break;
            case 9944:
                barcodeName = "MAXICODE";
                break;
            case 9946:
                barcodeName = "PHARMACODE";
                break;
            case 9948:
                barcodeName = "AZTEC";
                break;
            case 9950:
                barcodeName = "POSTAL_INTELLIGENT_MAIL";
                break;
            case 9952:
                barcodeName = "POSTAL_SWEDISH";
                break;
            case 9954:
                barcodeName = "CHINA_SENSIBLE";
                break;
            case 9956:
                barcodeName = "POSTAL_PORTUGAL";
                break;
            case 9960:
                barcodeName = "MSI";
                break;
            case 9962:
                barcodeName = "25STD";
                break;
            case 9964:
                barcodeName = "25MATRIX";
                break;
            case 9966:
                barcodeName = "25IND";
                break;
            case 9968:
                barcodeName = "DATALOGIC25";
                break;
            case 9970:
                barcodeName = "CODE11";
                break;
            case 9972:
                barcodeName = "CODE4";
                break;
            case 9974:
                barcodeName = "CODE5";
                break;
            case 9976:
                barcodeName = "PLESSEY";
                break;
            case 9978:
                barcodeName = "";
                break;
            case 9980:
                barcodeName = "TRIOPTIC";
                break;
            case 9982:
                barcodeName = "OCR";
                break;
            case 9983:
                barcodeName = "CODABLOCK_F";
                break;
            case 9988:
                barcodeName = "TELEPEN";
                break;
            case 9990:
                barcodeName = "CODE128_TASSIMO";
                break;
            case 9994:
                barcodeName = "DOTCODE";
                break;
        }
        return barcodeName;
    }

    /**
     * 启动扫码
     */

    public boolean scanEnable() {
        // Goes through NativeLib rather than the EVL command manager. It requires an open scanner
        // and treats a native return of 1 as success.
        if(!isOpen()){
            LogUtility.myLogInfo(TAG, "scanEnable()   isOpen()=false");
            return false;
        } LogUtility.myLogInfo(TAG, "scanEnable() begin ");
        int nRet = nativeLib.scanEnable();
        LogUtility.myLogInfo(TAG, "scanEnable() end nRet: " + nRet);
        return nRet == 1;
    }

    /**
     * 停止扫码
     */
    public boolean scanDisable() {
        if(!isOpen()){
            LogUtility.myLogInfo(TAG, "scanDisable()   isOpen()=false");
            return false;
        }LogUtility.myLogInfo(TAG, "scanDisable() begin ");
        // Counterpart of scanEnable(), using the same open check and the same success value.
        int nRet = nativeLib.scanDisable();
        LogUtility.myLogInfo(TAG, "scanDisable() end nRet: " + nRet);
        return nRet == 1;
    }


	public boolean setLowLevelResourcesToEVL(Context context, String lowLevelResourcesPath, String prefix) {
		// Passes the context and both path strings straight to the native layer, with no open
		// check. It succeeds only when the native call returns 1.
		final int rs = nativeLib.SetLowLevelResourcesToEVL(context, lowLevelResourcesPath, prefix);
		LogUtility.myLogInfo(TAG, "SetLowLevelResourcesToEVL path1="+lowLevelResourcesPath+"  ,path2="+prefix+"  nRet="+ rs);
		return rs == 1;
	}

	public boolean setBarcodeConfig(EvlProperty prop) {
		LogUtility.myLogDebug(TAG, "setBarcodeConfig() Props=" + prop);
		try {
            if(commandManager!=null) {
                // Same OpenConfig, SetProperty, CloseConfig sequence as the array form, applied to
                // one property.
                commandManager.OpenConfig();
                int nRet = commandManager.SetProperty(prop);
                commandManager.CloseConfig();

                if (1 == nRet ) {
                    return true;
                }
            }else{
            	LogUtility.myLogErr(TAG, "commandManager==null");
            }
		} catch (EVLException ex) {
			LogUtility.myLogErr(TAG, "setConfig EVLException: " + ex.toString());
		}
		return false;
	}

	/**
	 * 设置准照光控制
	 * true  打开
	 * false 关闭
	 */
	public boolean setIllumination(boolean enable) {
		LogUtility.myLogDebug(TAG, "setIllumination() enable=" + enable);
		try {
			if(commandManager!=null){
				commandManager.OpenConfig();
				// Property 7014 is written as 1 when enable is true and 0 when it is false, inside
				// a config session.
				EvlProperty prop = new EvlProperty(7014, enable ? 1 : 0);
				int nRet = commandManager.SetProperty(prop);
				commandManager.CloseConfig();
				if(nRet == 1){
					return true;
				}
			}else{
				LogUtility.myLogErr(TAG, "commandManager==null");
			}
		} catch (EVLException ex) {
			LogUtility.myLogErr(TAG, "setIllumination EVLException: " + ex.toString());
		}
		return false;
	}


	//补光灯亮度
	public boolean setIlluminationLevel(int lightLevel) {
		// Bypasses EVL and needs no open scanner. It writes the level as decimal text (for example
		// 3 becomes "3") to the scancontrol lightlevel file, with no range check, and returns
		// whatever FileUtility reports.
		File file = new File("sys/devices/platform/scancontrol/lightlevel");
		return FileUtility.WriteFile(file, lightLevel + "", false);
	}

	/**
	 * 启动或关闭白光AIM
	 * @param enable
	 */
	public boolean setAIM(boolean enable){
		LogUtility.myLogDebug(TAG, "setAIM() enable="+enable);
		try {

			if(commandManager!=null){
				// Aiming is switched directly with AimStart or AimStop, without a config session.
				// The result is true only when the call returns 1.
				boolean result = false;
				if(enable){
					result = commandManager.AimStart() == 1;
				}else{
					result = commandManager.AimStop() == 1;
				}
				return result;
			}else{
				LogUtility.myLogErr(TAG, "commandManager==null");
			}
		} catch (EVLException ex) {
			LogUtility.myLogErr(TAG, "Catched exception "+ex.getMessage());
		}
		return false;
	}

	public boolean setPickListConfig(boolean enable) {
		LogUtility.myLogDebug(TAG, "setPickListConfig() enable=" + enable);
		try {
			if(commandManager!=null){
				commandManager.OpenConfig();
				// Property 19010 is written as 1 or 0 inside a config session. True is returned
				// only when SetProperty returns 1.
				EvlProperty prop = new EvlProperty(19010, enable ? 1 : 0);
				int nRet = commandManager.SetProperty(prop);
				commandManager.CloseConfig();
				if(nRet == 1){
					return true;
				}
			}else{
				LogUtility.myLogErr(TAG, "commandManager==null");
			}
		} catch (EVLException ex) {
			LogUtility.myLogErr(TAG, "SetPickListConfig EVLException: " + ex.toString());
		}
		return false;
	}



}
