package com.obvario.smartcardio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Bluetooth terminal manager.
 */
public class BluetoothTerminalManager {

	/**
	 * Control code for escape
	 */
	public static final int IOCTL_ESCAPE = 3500;

	// Device information
	/**
	 * Device information ID for system ID
	 */
	public static final int DEVICE_INFO_SYSTEM_ID = 10787;
	/**
	 * Device information ID for model number string
	 */
	public static final int DEVICE_INFO_MODEL_NUMBER_STRING = DEVICE_INFO_SYSTEM_ID + 1;
	/**
	 * Device information ID for serial number string
	 */
	public static final int DEVICE_INFO_SERIAL_NUMBER_STRING = DEVICE_INFO_SYSTEM_ID + 2;
	/**
	 * Device information ID for firmware revision string
	 */
	public static final int DEVICE_INFO_FIRMWARE_REVISION_STRING = DEVICE_INFO_SYSTEM_ID + 3;
	/**
	 * Device information ID for hardware revision string
	 */
	public static final int DEVICE_INFO_HARDWARE_REVISION_STRING = DEVICE_INFO_SYSTEM_ID + 4;
	/**
	 * Device information ID for software revision string
	 */
	public static final int DEVICE_INFO_SOFTWARE_REVISION_STRING = DEVICE_INFO_SYSTEM_ID + 5;
	/**
	 * Device information ID for manufacturer name string
	 */
	public static final int DEVICE_INFO_MANUFACTURER_NAME_STRING = DEVICE_INFO_SYSTEM_ID + 6;

	// Battery status
	/**
	 * Battery status value for not supported
	 */
	public static final int BATTERY_STATUS_NOT_SUPPORTED = 0;
	/**
	 * Battery status value for zero status
	 */
	public static final int BATTERY_STATUS_NONE = 1;
	/**
	 * Battery status value for battery low
	 */
	public static final int BATTERY_STATUS_LOW = 2;
	/**
	 * Battery status value for battery full
	 */
	public static final int BATTERY_STATUS_FULL = 3;
	/**
	 * Battery status value for USB powered
	 */
	public static final int BATTERY_STATUS_USB_PLUGGED = 4;

	// Terminal group
	/**
	 * Terminal type for ACR3901U-S1
	 */
	public static final int TERMINAL_TYPE_ACR3901U_S1 = 0;
	/**
	 * Terminal type for ACR1255U-J1 Card Reader
	 */
	public static final int TERMINAL_TYPE_ACR1255U_J1 = 1;
	/**
	 * Terminal type for AMR220 Card Reader
	 */
	public static final int TERMINAL_TYPE_AMR220_C = 2;
	/**
	 * Terminal type for ACR1255U-J1 Card Reader v2
	 */
	public static final int TERMINAL_TYPE_ACR1255U_J1_V2 = 3;

	/**
	 * waitForChange only returns true after some holder of lock sets changed and signals
	 * changeCondition, which is why these fields are package-private.
	 */
	boolean changed;
	Lock lock;
	Condition changeCondition;

	private final List<BaseReader> terminals;
	private Context context;
	private BaseReader.TerminalListener listener;

	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * True only between a started scan and stopScan, so stopScan never stops a scan that was not
	 * started.
	 */
	private boolean scanning;
	private BluetoothAdapter.LeScanCallback leScanCallback;
	private ScanCallback scanCallback;

	/**
	 * The listener each reader takes from this manager. A card-presence change sets changed
	 * and signals changeCondition through it.
	 */
	static class ManagerListener implements BaseReader.TerminalListener {
		final BluetoothTerminalManager manager;

		ManagerListener(BluetoothTerminalManager manager) {
			this.manager = manager;
		}
	}

	/**
	 * Scan callback interface.
	 */
	public interface TerminalScanCallback {
		void onScan(CardTerminal terminal);
	}

	/**
	 * Instantiates a new Bluetooth terminal manager with the given context as
	 * an argument. The context is used for accessing the Bluetooth manager.
	 * @param context the context.
	 */
	public BluetoothTerminalManager(Context context) {
		terminals = new ArrayList<BaseReader>();
		lock = new ReentrantLock();
		changeCondition = lock.newCondition();
		// The readers reach this manager through the listener to wake waitForChange.
		listener = new ManagerListener(this);

		if (context == null) {
			throw new IllegalArgumentException("Context must not be null");
		} else {
			this.context = context;
		}

		bluetoothManager = (BluetoothManager)
				context.getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager == null) {
			throw new NullPointerException("BluetoothManager not available");
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			throw new NullPointerException("BluetoothAdapter not available");
		}
	}

	/**
	 * Returns a list of BLE terminals.
	 * @return a list of CardTerminal objects representing the available
	 *         terminals
	 */
	List<BaseReader> getTerminals() {
		// This is the live list, not a copy, so callers must synchronize on it while iterating, as
		// notifyScanResult does.
		return terminals;
	}

	/**
	 * Disconnect the Bluetooth terminal.
	 * @param terminal the terminal and cannot be null.
	 */
	public void disconnect(CardTerminal terminal) {
		if (terminal == null) {
			throw new IllegalArgumentException("Terminal must not be null");
		}

		// Only BaseReader terminals support these operations; any other CardTerminal type gets
		// IllegalArgumentException, in this method and in the ones below.
		if (terminal instanceof BaseReader) {
			BaseReader reader = ((BaseReader) terminal);
			reader.disconnect();
		} else {
			throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
		}
	}

	/**
	 * Returns the battery level.
	 * @param terminal the terminal and cannot be null.
	 * @param timeout the timeout value, in milliseconds.
	 * @return the battery level.
	 * @throws CardException
	 */
	public int getBatteryLevel(CardTerminal terminal, long timeout)
			throws CardException {
		if (terminal == null) {
			throw new IllegalArgumentException("Terminal must not be null");
		}

		if (terminal instanceof BaseReader) {
			BaseReader reader = ((BaseReader) terminal);
			return reader.getBatteryLevel(timeout);
		} else {
			throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
		}
	}

	/**
	 * Gets the battery status.
	 * @param terminal the terminal and cannot be null.
	 * @param timeout the timeout value, in milliseconds.
	 * @return the battery status.
	 * @throws CardException
	 */
	public int getBatteryStatus(CardTerminal terminal, long timeout)
			throws CardException {
		if (terminal == null) {
			throw new IllegalArgumentException("Terminal must not be null");
		}

		if (terminal instanceof BaseReader) {
			BaseReader reader = ((BaseReader) terminal);
			return reader.getBatteryStatus(timeout);
		} else {
			throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
		}
	}

	/**
	 * Gets the device information.
	 * @param terminal the terminal and cannot be null.
	 * @param infoId the information ID.
	 * @param timeout the timeout value, in milliseconds.
	 * @return the device information.
	 * @throws CardException
	 */
	public String getDeviceInfo(CardTerminal terminal, int infoId, long timeout)
			throws CardException {
		if (terminal == null) {
			throw new IllegalArgumentException("Terminal must not be null");
		}

		if (terminal instanceof BaseReader) {
			BaseReader reader = ((BaseReader) terminal);
			return reader.getDeviceInfo(infoId, timeout);
		} else {
			throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
		}
	}

	/**
	 * Gets the terminal type.
	 * @param terminal the terminal and cannot be null.
	 * @return the terminal type.
	 */
	public int getTerminalType(CardTerminal terminal) {
		if (terminal == null) {
			throw new IllegalArgumentException("Terminal must not be null");
		}

		if (terminal instanceof BaseReader) {
			BaseReader reader = ((BaseReader) terminal);
			return reader.getSlotCount();
		} else {
			throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
		}
	}

	/**
	 * Gets the terminal timeouts settings.
	 * @param terminal the terminal and cannot be null.
	 * @return the terminal timeouts settings.
	 */
	public TerminalTimeouts getTimeouts(CardTerminal terminal) {
		if (terminal == null) {
			throw new IllegalArgumentException("Terminal must not be null");
		}

		if (terminal instanceof BaseReader) {
			BaseReader reader = ((BaseReader) terminal);
			return reader.getTimeouts();
		} else {
			throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
		}
	}

	/**
	 * Sets the master key.
	 * @param terminal the terminal and cannot be null.
	 * @param masterKey the master key.
	 */
	public void setMasterKey(CardTerminal terminal, byte[] masterKey) {
		if (terminal == null) {
			throw new IllegalArgumentException("Terminal must not be null");
		}

		if (terminal instanceof BaseReader) {
			BaseReader reader = ((BaseReader) terminal);
			reader.setKey(masterKey);
		} else {
			throw new IllegalArgumentException("Terminal must be an instance of Bluetooth terminal");
		}
	}

	/**
	 * Start to scan for BLE terminals.
	 * @param terminalType the terminal type.
	 * @param callback the scan callback and cannot be null.
	 */
	public synchronized void startScan(final int terminalType, final TerminalScanCallback callback) {
		// Stays null for an unknown terminal type, which the check below turns into
		// IllegalArgumentException before any scan state is touched.
		UUID[] serviceUuids = null;
		switch (terminalType) {
		case TERMINAL_TYPE_ACR3901U_S1:
			serviceUuids = SecureBluetoothCard.apduServiceUuids;
			break;
		case TERMINAL_TYPE_ACR1255U_J1:
			serviceUuids = Acr1255uTerminal.apduServiceUuids;
			break;
		case TERMINAL_TYPE_AMR220_C:
			serviceUuids = Amr220Terminal.SERVICE_UUIDS;
			break;
		case TERMINAL_TYPE_ACR1255U_J1_V2:
			serviceUuids = Acr1255uV2Terminal.apduServiceUuids;
			break;
		}

		if (serviceUuids == null) {
			throw new IllegalArgumentException(
					"Invalid terminal type: " + terminalType);
		}
		if (callback == null) {
			throw new IllegalArgumentException(
					"Callback must not be null");
		}

		// Any earlier scan is stopped first, so at most one scan callback is registered at a time.
		stopScan();
		// A final copy is needed so the anonymous callback can capture it.
		final UUID[] scanUuids = serviceUuids;

		// Before Lollipop only startLeScan exists, and it is used without a service filter, so the
		// advertising data is parsed by hand.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			leScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
					if (!(scanUuids.length > 0 && device != null && scanRecord != null)) {
						return;
					}

					// Check if the device advertised the service UUID
					boolean containsUuid = false;
					ArrayList<UUID> deviceUuids = new ArrayList<UUID>();
					// Advertising data is a run of [length, type, data] structures, where length
					// counts the type byte plus the data. UUIDs inside them are little-endian.
					ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
					while (buffer.remaining() > 2) {
						int length = buffer.get() & 0xFF;
						// A zero length marks the end of the significant data, with only padding
						// after it.
						if (length == 0) {
							break;
						}

						byte type = buffer.get();
						switch (type) {
						case 0x02: // Partial list of 16-bit UUIDs
						case 0x03: // Complete list of 16-bit UUIDs
							// Because length includes the type byte, a list of n UUIDs starts at 1
							// + 2n and this loop ends at 1.
							while (buffer.remaining() >= 2 && length >= 2) {
								// Example: the bytes 0D 18 read as 0x180D give
								// "0000180d-0000-1000-8000-00805f9b34fb". %x on a negative Short
								// prints it as unsigned 16-bit.
								deviceUuids.add(UUID.fromString(String.
										format("%08x-0000-1000-8000-00805f9b34fb",
												buffer.getShort())));
								length -= 2;
							}
							break;
						case 0x06: // Partial list of 128-bit UUIDs
						case 0x07: // Complete list of 128-bit UUIDs
							while (buffer.remaining() >= 16 && length >= 16) {
								// The 128-bit UUID is stored little-endian, so the low 64 bits
								// come first.
								long lsb = buffer.getLong();
								long msb = buffer.getLong();
								deviceUuids.add(new UUID(msb, lsb));
								length -= 16;
							}
							break;
						default:
							// Skips the data bytes, which are length minus the type byte already
							// read. Example: length 5 at position p moves to p + 4.
							int pos = buffer.position() + length - 1;
							if (pos <= buffer.limit()) {
								buffer.position(pos);
							}
							break;
						}
					}
					// This path matches only the first configured UUID, whereas the filter path
					// below accepts any of them.
					if (deviceUuids.indexOf(scanUuids[0]) >= 0) {
						containsUuid = true;
					}

					if (containsUuid) {
						notifyScanResult(BluetoothTerminalManager.this, callback, terminalType, device);
					}
				}
			};
			bluetoothAdapter.startLeScan(leScanCallback);
			scanning = true;
		} else {
			// Add the scan filter for the service UUIDs
			final BluetoothLeScanner bluetoothLeScanner =
					bluetoothAdapter.getBluetoothLeScanner();
			// getBluetoothLeScanner can return null, for example while Bluetooth is off; then no
			// scan starts and scanning stays false.
			if (bluetoothLeScanner != null) {
				ArrayList<ScanFilter> scanFilters = new ArrayList<ScanFilter>(serviceUuids.length);
				ScanSettings scanSettings = new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
						.build();
				// There is one filter per UUID, and scan filters are ORed, so a device advertising
				// any of the UUIDs is reported.
				for (UUID serviceUuid : serviceUuids) {
					ScanFilter scanFilter = new ScanFilter.Builder()
							.setServiceUuid(new ParcelUuid(serviceUuid))
							.build();
					scanFilters.add(scanFilter);
				}

				scanCallback = new ScanCallback() {
					@Override
					public void onScanResult(int callbackType, ScanResult result) {
						BluetoothDevice device = result.getDevice();
						if (device != null) {
							notifyScanResult(BluetoothTerminalManager.this, callback, terminalType, device);
						}
					}
				};
				bluetoothLeScanner.startScan(scanFilters, scanSettings, scanCallback);
				scanning = true;
			}
		}
	}

	/**
	 * Stop the scan for BLE terminals.
	 */
	public synchronized void stopScan() {
		if (scanning) {
			// The branch on SDK level matches startScan, so the callback passed here is the one
			// that was registered.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				bluetoothAdapter.stopLeScan(leScanCallback);
				leScanCallback = null;
			} else {
				final BluetoothLeScanner bluetoothLeScanner =
						bluetoothAdapter.getBluetoothLeScanner();
				// If the scanner is now null, scanning is still cleared, but scanCallback is kept.
				if (bluetoothLeScanner != null) {
					bluetoothLeScanner.stopScan(scanCallback);
					scanCallback = null;
				}
			}
			scanning = false;
		}
	}

	BaseReader.TerminalListener getListener() {
		return listener;
	}

	Context getContext() {
		return context;
	}

	/**
	 * A timeout of 0 waits with no limit. Returns false if the wait times out with no change.
	 * changed is cleared on entry, so only signals after the call count. An interrupt becomes a
	 * CardException.
	 */
	boolean waitForChange(long timeout) throws CardException {
		lock.lock();
		try {
			changed = false;
			while (!changed) {
				if (timeout == 0) {
					changeCondition.await();
				} else {
					if (!changeCondition.await(
							timeout, TimeUnit.MILLISECONDS)) {
						break;
					}
				}
			}
			return changed;
		} catch (InterruptedException e) {
			throw new CardException("waitForChange() failed", e);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Devices already in the list are reported again through their existing readers, matched by
	 * BluetoothDevice.equals, which compares addresses. This keeps repeated scan results from
	 * creating duplicates.
	 */
	static void notifyScanResult(BluetoothTerminalManager manager, TerminalScanCallback callback,
			int terminalType, final BluetoothDevice device) {
		ArrayList<BaseReader> terminals = new ArrayList<BaseReader>();
		synchronized (manager.terminals) {
			for (BaseReader terminal : manager.terminals) {
				if (terminal.getDevice().equals(device)) {
					terminals.add(terminal);
				}
			}
		}

		// The callback runs outside the list lock, so it may call back into the manager without
		// holding it.
		if (terminals.size() > 0) {
			for (BaseReader terminal : terminals) {
				callback.onScan(terminal);
			}
		} else {
			device.getName();
			DebugLog.log();

			ArrayList<BaseReader> newTerminals = new ArrayList<BaseReader>();
			switch (terminalType) {
			case TERMINAL_TYPE_ACR3901U_S1:
				newTerminals.add(new SecureBluetoothCard(manager, device));
				break;
			case TERMINAL_TYPE_ACR1255U_J1:
				newTerminals.add(new Acr1255uTerminal(manager, device));
				break;
			case TERMINAL_TYPE_AMR220_C:
				// AMR220 yields two terminals, an ICC slot and a PICC slot, which share one
				// Amr220Terminal. Its slots array must hold at least two entries.
				Amr220Terminal terminal = new Amr220Terminal(manager, device);
				BaseReader[] slots = terminal.getSlots();
				slots[0] = new IccSlot(terminal);
				slots[1] = new PiccSlot(terminal);
				newTerminals.add(slots[0]);
				newTerminals.add(slots[1]);
				break;
			case TERMINAL_TYPE_ACR1255U_J1_V2:
				newTerminals.add(new Acr1255uV2Terminal(manager, device));
				break;
			}

			for (BaseReader terminal : newTerminals) {
				synchronized (manager.terminals) {
					manager.terminals.add(terminal);
				}
				callback.onScan(terminal);
			}
		}
	}
}
