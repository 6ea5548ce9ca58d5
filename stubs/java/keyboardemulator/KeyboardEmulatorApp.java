package keyboardemulator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.rscja.barcode.BarcodeUtility;

/**
 * Stand-in for the keyboard-emulator app, the separate program that owns the scan engine on the
 * device (not available here). install() registers it for BarcodeUtility's commands and hold()
 * puts a code before its scanner. While its module is open, startScan reports the held code as
 * the result broadcast that setScanResultBroadcast named; with nothing held it reports a timeout
 * after the scan time (setScanOutTime, 10 s at first) if failure broadcasts are on; stopScan
 * reports a running scan as cancelled. The output settings (sound, prefix, ...) change nothing
 * in that broadcast and are not kept.
 */
public class KeyboardEmulatorApp extends BroadcastReceiver {
	private static byte[] held = null;
	private static int heldSymbology;

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable timeout = () -> report(0, "timeout", null);
	private String resultAction = null;
	private String resultKey = null;
	private boolean failureBroadcast = false;
	private boolean moduleOpen = false;
	private boolean scanning = false;
	private int scanSeconds = 10;
	private long startTime;

	private KeyboardEmulatorApp(Context context) {
		this.context = context;
	}

	public static KeyboardEmulatorApp install(Context context) {
		KeyboardEmulatorApp app = new KeyboardEmulatorApp(context);
		context.registerReceiver(app, new IntentFilter(BarcodeUtility.ACTION_COMMAND), Context.RECEIVER_EXPORTED);
		return app;
	}

	/** Puts a code before the scanner, or takes it away with null. */
	public static void hold(byte[] code, int symbology) {
		held = code;
		heldSymbology = symbology;
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		String[] values = intent.getStringArrayExtra(BarcodeUtility.EXTRA_VALUES);
		switch (intent.getStringExtra(BarcodeUtility.EXTRA_COMMAND)) {
		case "open":
			moduleOpen = true;
			break;
		case "close":
			stopScan();
			moduleOpen = false;
			break;
		case "setScanResultBroadcast":
			resultAction = values[0];
			resultKey = values[1];
			break;
		case "setScanFailureBroadcast":
			failureBroadcast = Boolean.parseBoolean(values[0]);
			break;
		case "setScanOutTime":
			scanSeconds = Integer.parseInt(values[0]);
			break;
		case "startScan":
			if (moduleOpen && !scanning) {
				scanning = true;
				startTime = SystemClock.uptimeMillis();
				if (held != null) {
					report(1, "success", held);
				} else {
					handler.postDelayed(timeout, scanSeconds * 1000L);
				}
			}
			break;
		case "stopScan":
			stopScan();
			break;
		default:
			break;
		}
	}

	private void stopScan() {
		if (scanning) {
			report(-1, "cancel", null);
		}
	}

	private void report(int code, String status, byte[] data) {
		handler.removeCallbacks(timeout);
		scanning = false;
		if (resultAction == null || (data == null && !failureBroadcast)) {
			return;
		}
		Intent result = new Intent(resultAction);
		result.putExtra("resultStatus", status);
		result.putExtra("barcodeResultCode", code);
		result.putExtra("barcodeDecodeTime", (int) (SystemClock.uptimeMillis() - startTime));
		if (data != null) {
			String text = new String(data);
			result.putExtra(resultKey, text);
			result.putExtra("barcodeStringData", text);
			result.putExtra("barcodeByteData", data.clone());
			result.putExtra("barcodeCode", heldSymbology);
		}
		context.sendBroadcast(result);
	}
}
