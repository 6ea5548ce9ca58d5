/*
 * Drives the 2D scanner indirectly through BarcodeUtility and receives results as broadcasts.
 * open() sets the result broadcast to a fixed action and key and turns off sounds, vibration,
 * prefixes and trimming, then registers a receiver for that action. The receiver reads either a
 * newer set of extras (when resultStatus is present) or an older set, builds a BarcodeEntity and
 * passes it to the DecodeCallback unless the state is "cancel". Start, stop, timeout and
 * parameters are forwarded with the context saved by open(), so open must come first; close clears
 * that context.
 */
package com.rscja.barcode.barcode2d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import shared.util.log.format.LogHelper;
import com.rscja.barcode.BarcodeDecoder;
import com.rscja.barcode.BarcodeUtility;
import com.rscja.deviceapi.entity.BarcodeEntity;
import com.rscja.utility.LogUtility;

public class KeyboardEmulator2DDecoder extends BarcodeDecoder {

	static String TAG = "KeyboardEmulator2DDecoder";
	/**
	 * A static switch shared by all callers; the static block below turns it off below Android N
	 * (API 24).
	 */
	private static boolean enable = true;

	private static KeyboardEmulator2DDecoder kEmulator2dScanBarcode = new KeyboardEmulator2DDecoder();
	private BarcodeUtility sBarcodeUtility = BarcodeUtility.getInstance();
	/**
	 * Set by open() and nulled by close(); every forwarded call passes it to BarcodeUtility.
	 */
	private Context context = null;
	private BroadcastReceiver mResultDataBroadcastReceiver = null;

	/**
	 * The same action is passed to setScanResultBroadcast and to the receiver's filter, so the two
	 * always match.
	 */
	private static final String ACTION_SCAN_ON_DECODE_COMPLETE = "com.scanner.broadcast"; // 接收扫描结果广播事件名称
	private static final String SCAN_ON_DECODE_COMPLETE_KEY = "data"; // 获取扫描数据的键值

	static {
		// Runs once at class load, so a later setEnable(true) still overrides it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			enable = false;
		}
	}

	public static boolean isEnable() {
		return enable;
	}

	public static void setEnable(boolean enable) {
		KeyboardEmulator2DDecoder.enable = enable;
	}

	private KeyboardEmulator2DDecoder() {
	}

	static KeyboardEmulator2DDecoder getInstance() {
		return kEmulator2dScanBarcode;
	}

	private DecodeCallback scanCallbackListener = null;

	@Override
	public void setTimeOut(int seconds) {
		LogHelper.logValue("setTimeOut timeOut=", seconds, TAG);
		if(seconds < 1 || seconds > 10)
			throw new IllegalArgumentException("invalid argument!");

		// Forwarded as seconds, using whatever context open() stored.
		sBarcodeUtility.setScanOutTime(context, seconds);
	}

	@Override
	public synchronized boolean open(Context context) {
		LogUtility.myLogInfo(TAG, "open()");
		if (context == null) {
			return false;
		}
		this.context = context;

		// Result routing is configured before the module is opened.
		sBarcodeUtility.setScanResultBroadcast(context, ACTION_SCAN_ON_DECODE_COMPLETE, SCAN_ON_DECODE_COMPLETE_KEY);

		sBarcodeUtility.open(context, BarcodeUtility.ModuleType.BARCODE_2D);

		// Asks for failure broadcasts too, so the receiver can report failed decodes as well as
		// successes.
		sBarcodeUtility.setScanFailureBroadcast(context, true);

		sBarcodeUtility.setReleaseScan(context, false);

		sBarcodeUtility.enablePlaySuccessSound(context, false);
		sBarcodeUtility.enablePlayFailureSound(context, false);
		sBarcodeUtility.enableVibrate(context, false);
		sBarcodeUtility.setOutputMode(context, 2);
		sBarcodeUtility.enableEnter(context, false);
		sBarcodeUtility.enableTAB(context, false);
		sBarcodeUtility.setBarcodeEncodingFormat(context, 0);
		// Empty prefix, suffix, filter and zero trims leave the broadcast barcode text as decoded.
		sBarcodeUtility.setPrefix(context, "");
		sBarcodeUtility.setSuffix(context, "");
		sBarcodeUtility.interceptTrimLeft(context, 0);
		sBarcodeUtility.interceptTrimRight(context, 0);
		sBarcodeUtility.filterCharacter(context, "");
		sBarcodeUtility.enableContinuousScan(context, false);

		// Blocks the calling thread for one second before marking the decoder open and registering
		// the receiver; on the main thread this stalls the UI for that time.
		SystemClock.sleep(1000);

		setOpen(true);

		registerReceiver();

		// Returns true whenever context is non-null; what BarcodeUtility reports is not checked.
		return true;
	}

	private void registerReceiver() {
		// Registers only once; a second open() leaves the existing receiver in place.
		if (mResultDataBroadcastReceiver == null) {
			if (context != null) {
				mResultDataBroadcastReceiver = new ResultDataBroadcastReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_SCAN_ON_DECODE_COMPLETE);
				context.registerReceiver(mResultDataBroadcastReceiver, filter);
			}
		}
	}

	private void unregisterReceiver() {
		// Skipped when context is already null, so unregistering must happen before context is
		// cleared.
		if (mResultDataBroadcastReceiver != null) {
			if (context != null) {
				context.unregisterReceiver(mResultDataBroadcastReceiver);
				mResultDataBroadcastReceiver = null;
			}
		}
	}

	@Override
	public synchronized void close() {
		LogUtility.myLogInfo(TAG, "close()");

		unregisterReceiver();

		// The module is closed while context is still set; it is nulled only afterward.
		sBarcodeUtility.close(context, BarcodeUtility.ModuleType.BARCODE_2D);

		setOpen(false);
		if (context != null) {
			context = null;
		}
	}

	@Override
	public synchronized boolean startScan() {
		LogUtility.myLogDebug(TAG, "startScan()");

		sBarcodeUtility.startScan(context, BarcodeUtility.ModuleType.BARCODE_2D);

		// Always returns true; the real outcome arrives later as a broadcast.
		return true;
	}

	@Override
	public synchronized void stopScan() {
		LogUtility.myLogDebug(TAG, "stopScan()");

		sBarcodeUtility.stopScan(context, BarcodeUtility.ModuleType.BARCODE_2D);
	}

	@Override
	public void setDecodeCallback(DecodeCallback scanCallbackListener) {
		// The receiver reads this on each broadcast, so replacing it takes effect on the next
		// result.
		this.scanCallbackListener = scanCallbackListener;

	}

	@Override
	public synchronized boolean setParameter(int paramNum, int paramVal) {
		LogUtility.myLogDebug(TAG, "setParameter() paramNum="+paramNum+ "  paramVal="+paramVal);
		// Forwarded through setParam_zebra and always reported as success.
		sBarcodeUtility.setParam_zebra(context, paramNum, paramVal);

		return true;
	}

	//===========================================广播内部类==============================

	class ResultDataBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// With no listener set, broadcasts are dropped without being parsed.
			if (scanCallbackListener == null) {
				return;
			}
			BarcodeEntity entity = new BarcodeEntity();

			// Defaults apply when an extra is absent: code -2 for failure, symbology -1 and decode
			// time -1.
			int code = -2;
			int codeType = -1;
			String barcode = null;
			byte[] bytes = null;
			String state = null;
			int decodeTime = -1;
			String codeName = null;

			String resultStatus = intent.getStringExtra("resultStatus");
			// The presence of resultStatus selects the newer extra layout; without it the older
			// keys are read.
			if (resultStatus != null) {
				LogUtility.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  new ");
				// the result status doubles as the cancel state
				state = resultStatus;
				code = intent.getIntExtra("barcodeResultCode", -2);
				barcode = intent.getStringExtra("barcodeStringData");
				bytes = intent.getByteArrayExtra("barcodeByteData");
				decodeTime = intent.getIntExtra("barcodeDecodeTime", -1);
				codeType = intent.getIntExtra("barcodeCode", -1);
				codeName = intent.getStringExtra("barcodeNAME");
			} else {
				LogUtility.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  old ");
				barcode = intent.getStringExtra("data");
				bytes = intent.getByteArrayExtra("dataBytes");
				state = intent.getStringExtra("SCAN_STATE");
				decodeTime = intent.getIntExtra("DecodeTime", -1);
				codeName = intent.getStringExtra("CODE_TYPE");

				// The older layout has no result code, so any non-null barcode counts as success
				// (1); otherwise the code stays -2.
				if (barcode != null) {
					code = 1;
				}
			}

			entity.setBarcodeBytesData(bytes);
			entity.setBarcodeSymbology(codeType);
			entity.setBarcodeData(barcode);
			entity.setBarcodeName(codeName);
			entity.setDecodeTime(decodeTime);
			entity.setResultCode(code);

			if(LogUtility.isDebug()) {
				LogUtility.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getBarcodeCode =" + entity.getBarcodeSymbology());
				LogUtility.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getBarcodeData =" + entity.getBarcodeData());
				LogUtility.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getBarcodeName =" + entity.getBarcodeName());
				LogUtility.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getDecodeTime =" + entity.getDecodeTime());
				LogUtility.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getResultCode =" + entity.getResultCode());
				LogUtility.myLogDebug(TAG, "ResultDataBroadcastReceiver ==>  getBarcodeByteData =" + entity.getBarcodeBytesData());
			}

			// Only a "cancel" state suppresses the callback; any other state, including null,
			// delivers the entity, so failures still reach the listener with code -2.
			if (!"cancel".equals(state)) {
				scanCallbackListener.onDecodeComplete(entity);
			}
		}
	}
}
