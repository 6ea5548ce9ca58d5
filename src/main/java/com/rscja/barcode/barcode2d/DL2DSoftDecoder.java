/*
 * Decoder for a scan engine library. open creates the ScanEngine and routes its results to a
 * Handler on the main looper. startScan arms a timeout message and starts decoding, and the
 * handler turns either the result or the timeout into a BarcodeEntity for the DecodeCallback.
 * isIdle is claimed in startScan and reset on result, timeout, stop, close or failure, which
 * allows one scan at a time. open, close, startScan and stopScan are synchronized on the
 * singleton.
 */
package com.rscja.barcode.barcode2d;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import shared.util.log.format.LogHelper;
import com.newland.scan.ScanEngine;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.scanner.led.ScanLed;
import com.rscja.scanner.led.ScanLedManage;
import com.rscja.utility.LogUtility;

import java.util.concurrent.atomic.AtomicBoolean;

// 新大陆 (Newland) 扫描头驱动
public class DL2DSoftDecoder extends BarcodeDecoder {

	static String TAG = "DL2DSoftDecoder";
	private static DL2DSoftDecoder dl2dScanBarcode = new DL2DSoftDecoder();

	/**
	 * Message codes on mHandler: the engine's result and the delayed decode timeout.
	 */
	private static final int RESULT_SUCCESS = 4080;
	private static final int RESULT_TIMEOUT = 4081;

	private ScanEngine scanner;

	private DecodeCallback scanCallbackListener = null;

	private ScanHandler mHandler = null;

	/**
	 * Decode timeout in milliseconds, 10 seconds until setTimeOut changes it.
	 */
	private int decodeTimeout = 10000;

	private long decodeStartTime = System.currentTimeMillis();

	private AtomicBoolean isIdle = new AtomicBoolean(true);

	private ScanLed scanLed = null;

	/**
	 * On the main looper: the engine's result (its bytes and symbology; no bytes is a failed read)
	 * and the decode timeout, which stops the scan and reports result code 0.
	 */
	class ScanHandler extends Handler {
		public ScanHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int decodeTime = (int) (System.currentTimeMillis() - decodeStartTime);
			BarcodeEntity entity;
			switch (msg.what) {
			case RESULT_TIMEOUT:
				LogUtility.myLogDebug(TAG, "handleMessage timeout");
				// stopScan removes pending timeouts, stops decoding and marks the decoder idle,
				// all on the main thread.
				stopScan();
				// Result codes used here: 0 after a timeout, 1 for a read with bytes, and -2 for
				// an empty read.
				entity = new BarcodeEntity(0, decodeTime);
				break;
			case RESULT_SUCCESS:
				isIdle.set(true);
				removeTimeOutMessages();
				byte[] buffer = (byte[]) msg.obj;
				if (buffer.length > 0) {
					if (scanLed != null)
						scanLed.blink();
					entity = new BarcodeEntity(1, decodeTime);
					entity.setBarcodeBytesData(buffer);
					// The text uses the platform default charset; the raw bytes are kept alongside
					// it.
					entity.setBarcodeData(new String(buffer, 0, buffer.length));
					entity.setBarcodeSymbology(msg.arg1);
				} else {
					LogUtility.myLogDebug(TAG, "handleMessage decode fail ");
					entity = new BarcodeEntity(-2, decodeTime);
				}
				break;
			default:
				return;
			}
			if (scanCallbackListener != null) {
				scanCallbackListener.onDecodeComplete(entity);
			} else {
				LogUtility.myLogDebug(TAG, "scanCallbackListener == null");
			}
		}
	}

	private void removeTimeOutMessages() {
		if (this.mHandler != null) {
			this.mHandler.removeMessages(RESULT_TIMEOUT);
		}
	}

	private DL2DSoftDecoder() {
	}

	static DL2DSoftDecoder getInstance() {
		return dl2dScanBarcode;
	}

	@Override
	public void setDecodeCallback(DecodeCallback scanCallbackListener) {
		this.scanCallbackListener = scanCallbackListener;
	}

	@Override
	public void setTimeOut(int seconds) {
		LogHelper.logValue("setTimeOut timeOut=", seconds, TAG);
		// Only 1 to 10 seconds are accepted; for example, 3 becomes 3000 ms. The new value applies
		// from the next startScan.
		if (seconds < 1 || seconds > 10)
			throw new IllegalArgumentException("invalid argument!");

		decodeTimeout = seconds * 1000;
	}

	@Override
	public synchronized boolean open(Context context) {
		LogUtility.myLogInfo(TAG, "open()");
		if (isOpen()) {
			return true;
		}
		if (context == null) {
			return false;
		}
		// The handler is created once and kept across close, so later opens reuse the first
		// context's main looper.
		if (mHandler == null) {
			mHandler = new ScanHandler(context.getMainLooper());
		}
		scanner = new ScanEngine();
		// The engine may call from its own thread: its result goes to the main looper.
		if (!scanner.open((data, symbology) -> mHandler.obtainMessage(RESULT_SUCCESS, symbology, 0, data).sendToTarget())) {
			// On a failed engine open nothing stays half open: scanner is null and the open flag
			// stays false.
			scanner = null;
			return false;
		}
		if (scanLed == null) {
			scanLed = ScanLedManage.getInstance().getScanLed();
		}
		if (scanLed != null)
			scanLed.init(context);
		setOpen(true);
		return true;
	}

	@Override
	public synchronized void close() {
		LogUtility.myLogInfo(TAG, "close()");
		removeTimeOutMessages();
		if (scanner != null) {
			scanner.close();
			scanner = null;
		}
		isIdle.set(true);
		setOpen(false);
		if (scanLed != null)
			scanLed.free();
	}

	/**
	 * False while closed or while a scan runs.
	 */
	@Override
	public synchronized boolean startScan() {
		LogUtility.myLogDebug(TAG, "startScan()");
		// compareAndSet both checks and claims the idle state, so a second startScan fails until
		// the current scan ends.
		if (scanner == null || !isIdle.compareAndSet(true, false)) {
			return false;
		}
		decodeStartTime = System.currentTimeMillis();
		// The timeout is armed before decoding starts, so a fast result can already cancel it.
		mHandler.sendEmptyMessageDelayed(RESULT_TIMEOUT, decodeTimeout);
		if (scanner.startDecode()) {
			return true;
		}
		LogUtility.myLogDebug(TAG, "startScan() fail");
		// If the engine refuses to start, the timeout and the busy state are both undone.
		removeTimeOutMessages();
		isIdle.set(true);
		return false;
	}

	@Override
	public synchronized void stopScan() {
		LogUtility.myLogDebug(TAG, "stopScan()");
		if (scanner != null) {
			removeTimeOutMessages();
			scanner.stopDecode();
			isIdle.set(true);
		}
	}

	/**
	 * True when the engine took the value; false while closed.
	 */
	@Override
	public boolean setParameter(int paramNum, int paramVal) {
		LogUtility.myLogDebug(TAG, "setParameter paramNum=" + paramNum + "  paramVal=" + paramVal);
		// scanner is read once, so the null check and the call use the same engine reference.
		ScanEngine engine = scanner;
		return engine != null && engine.setParameter(paramNum, paramVal) == 0;
	}

	/**
	 * The engine's value, -1 while closed or never set.
	 */
	public int getParameter(int paramNum) {
		ScanEngine engine = scanner;
		return engine == null ? -1 : engine.getParameter(paramNum);
	}
}
