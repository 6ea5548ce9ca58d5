/*
 * Wraps a native soft decoder as a singleton BarcodeDecoder. open() builds a main-looper
 * ScanHandler and hands it to the scanner object. startScan() arms a timeout message and triggers
 * a decode, and results come back to the handler as messages. The handler turns a result message
 * into a BarcodeEntity for the registered DecodeCallback, or calls stopScan when the timeout
 * message fires first. isIdle lets only one decode run at a time and is reset by a result,
 * stopScan, close or a failed start, so calls must go open, then startScan/stopScan, then close.
 */
package com.rscja.barcode.barcode2d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import shared.util.log.format.LogHelper;
import com.idata.scanner.decoder.b;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.DeviceConfiguration;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.scanner.led.ScanLed;
import com.rscja.scanner.led.ScanLedManage;
import com.rscja.utility.LogUtility;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class Idata2DSoftDecoder extends BarcodeDecoder {

	static String TAG = "Idata2DSoftDecoder";
	/**
	 * Created eagerly; the private constructor leaves getInstance() as the only way to reach it.
	 */
	private static Idata2DSoftDecoder idata2dScanBarcode = new Idata2DSoftDecoder();

	private b scanner;

	private DecodeCallback scanCallbackListener = null;

	private ScanHandler mHandler = null;

	Context context;

	/**
	 * Milliseconds before the timeout message fires; setTimeOut keeps it between 1000 and 10000.
	 */
	private int decodeTimeout = 10000;

	/**
	 * Reset at each startScan so handleMessage can report elapsed time; e.g. a start at 1000 ms
	 * and a result at 1350 ms gives a decodeTime of 350.
	 */
	private long decodeStartTime = System.currentTimeMillis();

	/**
	 * Bound to the main looper passed in open(), so the timeout's stopScan and the DecodeCallback
	 * both run on the main thread.
	 */
	class ScanHandler extends Handler {
		public ScanHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			long endTime = System.currentTimeMillis();
			int decodeTime = (int) (endTime - decodeStartTime);

			if(LogUtility.isDebug())
				LogUtility.myLogDebug(TAG, "handleMessage StartTime"+decodeStartTime+ "  endTime="+endTime+ "  decodeTime ="+decodeTime+ "   msg.what="+msg.what);
			switch (msg.what) {
			case 4081: // decode timeout
				LogUtility.myLogDebug(TAG, "handleMessage timeout ConstantUtil.BCRDR_MSG_DECODE_TIMEOUT");
				// stopScan also clears the idle flag and any pending timeout, so the next
				// startScan is accepted.
				stopScan();
				break;
			case 4080: // decode result
				// The decoder is marked free before the callback, so the listener may start
				// another scan from inside onDecodeComplete.
				isIdle.set(true);
				// Cancels the pending timeout so it cannot stop a later scan started after this
				// result.
				removeTimeOutMessages();
				// arg1 carries the count of valid bytes and arg2 the symbology; only the first
				// dataLen bytes of msg.obj are used.
				int dataLen = msg.arg1;

				if (dataLen > 0) {
					// Trims the buffer to exactly dataLen bytes; e.g. a 100-byte array with arg1 =
					// 12 yields a 12-byte copy.
					byte[] buffer = Arrays.copyOf((byte[]) msg.obj, dataLen);
					int symbology = msg.arg2;// 条码类型

					if(LogUtility.isDebug())
						LogUtility.myLogDebug(TAG, "handleMessage decode success " + "dataLen=" + dataLen + "  symbology=" + symbology + "  data=" + new String(buffer));

					if(scanCallbackListener != null) {

						if(scanLed!=null)
							scanLed.blink();

						BarcodeEntity entity = new BarcodeEntity();
						entity.setBarcodeBytesData(buffer);
						// Uses the platform default charset for the text form.
						entity.setBarcodeData(new String(buffer, 0, buffer.length));
						entity.setDecodeTime(decodeTime);
						// Result code 1 marks success here; the failure branch below uses -2.
						entity.setResultCode(1);
						entity.setBarcodeSymbology(symbology);
						scanCallbackListener.onDecodeComplete(entity);
					}else{
						LogUtility.myLogDebug(TAG, "scanCallbackListener == null");
					}
				} else{
					LogUtility.myLogDebug(TAG, "handleMessage decode fail ");
					if(scanCallbackListener != null){
						// A zero or negative length is reported as a failure entity carrying code
						// -2 and the elapsed time.
						BarcodeEntity entity = new BarcodeEntity(-2,decodeTime);
						scanCallbackListener.onDecodeComplete(entity);
					}else{
						LogUtility.myLogDebug(TAG, "scanCallbackListener == null");
					}

				}
				break;
			}
		}
	}

	/**
	 * True when no decode is in flight; the unsynchronized handler and the synchronized startScan
	 * both read and write it.
	 */
	private AtomicBoolean isIdle = new AtomicBoolean(true);

	private void removeTimeOutMessages() {
		LogUtility.myLogDebug(TAG, "removeTimeOutMessages( )");
		if (this.mHandler != null) {
			this.mHandler.removeMessages(4081);
		}
	}

	private void sendTimeOutMessages() {
		LogUtility.myLogDebug(TAG, "sendTimeOutMessages()");
		if (this.mHandler != null) {
			// Delayed by decodeTimeout; e.g. after setTimeOut(3) the timeout message fires 3000 ms
			// after startScan.
			this.mHandler.sendEmptyMessageDelayed(4081, decodeTimeout);
		}
	}

	static {
		// The native library is loaded once, at class initialization, and only when
		// DeviceConfiguration.isLoadLibrary is set.
		if (DeviceConfiguration.isLoadLibrary) {
			LogUtility.myLogInfo(TAG, "iSEdeocedApi begin!");
			System.loadLibrary("iSEdeocedApi");
			LogUtility.myLogInfo(TAG, "iSEdeocedApi end!");
		} else {
			LogUtility.myLogInfo(TAG, "不加载so");
		}
	}

	private Idata2DSoftDecoder() {
	}

	static Idata2DSoftDecoder getInstance() {
		return idata2dScanBarcode;
	}

	@Override
	public void setDecodeCallback(DecodeCallback scanCallbackListener) {
		this.scanCallbackListener = scanCallbackListener;
	}

	@Override
	public void setTimeOut(int seconds) {
		LogHelper.logValue("setTimeOut timeOut=", seconds, TAG);
		// Only 1 to 10 seconds is accepted; e.g. 5 becomes 5000 ms, while 0 or 11 throws.
		if(seconds < 1 || seconds > 10)
			throw new IllegalArgumentException("invalid argument!");

		decodeTimeout = seconds * 1000;
	}

	@Override
	public synchronized boolean open(Context context) {
		// Calling open again once open is a no-op that returns true.
		if (isOpen()) {
			LogUtility.myLogInfo(TAG, "open() 扫描头已经打开!");
			return true;
		}
		this.context = context;
		LogUtility.myLogInfo(TAG, "open()");
		if (context == null) {
			return false;
		}
		// The handler and scanner are created only when missing; close() drops the scanner but
		// keeps the handler.
		if (mHandler == null) {
			LogUtility.myLogInfo(TAG, " mHandler = new ScanHandler())");
			mHandler = new ScanHandler(context.getMainLooper());
		}
		if (scanner == null) {
			LogUtility.myLogInfo(TAG, "scanner = new iSEScannerManager()");
			scanner = new b(context, mHandler);
		}
		// Open succeeds only when scanner.b() returns true, and the LED is initialised only in
		// that case.
		boolean isOpen = scanner.b();
		if (isOpen) {
			if (scanLed == null) {
				scanLed = ScanLedManage.getInstance().getScanLed();
			}
			if (scanLed != null)
				scanLed.init(context);
		} else {
			// On failure the open flag stays false and the created scanner is kept for the next
			// attempt.
			return false;
		}
		setOpen(true);
		return true;
	}

	@Override
	public synchronized void close() {
		LogUtility.myLogInfo(TAG, "close()");
		// The timeout is removed first so it cannot trigger stopScan after the scanner is
		// released.
		removeTimeOutMessages();
		if (scanner != null) {
			LogUtility.myLogInfo(TAG, "scanner.doClose()");
			scanner.a();
			// With the scanner nulled, startScan and stopScan do nothing until open() runs again.
			scanner = null;
		}
		isIdle.set(true);
		setOpen(false);
		if (scanLed != null)
			scanLed.free();
	}

	@Override
	public synchronized boolean startScan() {
		LogUtility.myLogDebug(TAG, "idata startScan()");
		boolean isScanSuccess = false;
		if (scanner != null) {
			// A second start while a decode is pending returns false without touching the scanner.
			if (isIdle.get()) {
				isIdle.set(false);
				// The timeout and start time are set before scanner.c() so both are already in
				// place for any result message it produces.
				sendTimeOutMessages();
				decodeStartTime = System.currentTimeMillis();
				LogUtility.myLogDebug(TAG, "scanner.doStart()  decodeStartTime="+decodeStartTime);
				isScanSuccess = scanner.c();
				if (isScanSuccess) {

				} else {
					// When scanner.c() returns false, the timeout and idle flag are rolled back so
					// the next startScan can proceed.
					LogUtility.myLogDebug(TAG, "idata startScan() fail");
					removeTimeOutMessages();
					isIdle.set(true);
				}
			} else {
				LogUtility.myLogDebug(TAG, "idata startScan()  <!!!!!!!!!!!!!!!>  isIdle.get()="+isIdle.get());
			}
		}

		return isScanSuccess;
	}

	@Override
	public synchronized void stopScan() {
		LogUtility.myLogDebug(TAG, "stopScan()");
		// Does nothing if open() never created a scanner or close() has released it.
		if (scanner != null) {
			removeTimeOutMessages();
			LogUtility.myLogDebug(TAG, "scanner.doStop()");
			scanner.d();
			isIdle.set(true);
		}
	}

	@Override
	public boolean setParameter(int paramNum, int paramVal) {
		LogUtility.myLogDebug(TAG, "setParameter paramNum="+paramNum+ "  paramVal="+paramVal);
		// Reads the static b.g rather than the scanner field; returns true only when setProperty
		// returns 0.
		int result = b.g.setProperty(paramNum, paramVal);
		LogHelper.logValue("setParameter() reuslt=", result, TAG);
		return result == 0;
	}

	public int getParameter(int paramNum, int defaultVal) {
		LogUtility.myLogDebug(TAG, "getParameter paramNum="+paramNum+ "  paramVal="+defaultVal);
		// Returns whatever getProperty reports, with defaultVal passed through to it.
		int result = b.g.getProperty(paramNum, defaultVal);
		LogHelper.logValue("getParameter() reuslt=", result, TAG);
		return result;
	}

	/**
	 * Fetched from ScanLedManage on the first successful open, blinked on each successful decode
	 * and freed in close().
	 */
	private ScanLed scanLed = null;
}
