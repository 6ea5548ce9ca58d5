/*
 * Stand-in for the ACS single-slot Bluetooth LE card reader that SecureBluetoothCard talks to
 * (ACR3901U-S1, ACR1255U-J1 and V2), for Robolectric; not the device rebuilt. Under Robolectric's
 * Bluetooth shadows it advertises the APDU service, serves the GATT services SecureBluetoothCard
 * looks up and answers its packets: EDC, the key handshake with the key given here, AES session
 * packets after it, power on/off with an ATR, protocol select, APDUs (plain and extended chunks),
 * escape, card status, battery and version. Its card, which can be inserted and removed, has one
 * file (id 2F01) that it selects, reads and updates.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class AcsReaderStandIn {
    /** The card's ATR: TA1 0x13, T=0 and T=1 (TD1, TD2), IFSC 254, BWI/CWI 0x45, 7 historical bytes, TCK. */
    private static final byte[] ATR = atr(0x13, 0x80, 0x31, 0xFE, 0x45, 'S', 'T', 'A', 'N', 'D', 'I', 'N');
    private static final UUID APDU_SERVICE = uuid("8001");

    private final BluetoothDevice device;
    private final byte[] key;
    private final BluetoothGattService[] services = {
            service("180A", "2A24", "2A25", "2A26", "2A29"), service("180F", "2A19"),
            service("8001", "8002", "8003", "8004") };
    private final BluetoothGattCharacteristic battery = services[1].getCharacteristics().get(0);
    private final BluetoothGattCharacteristic notify = services[2].getCharacteristics().get(0);
    private final BluetoothGattCharacteristic write = services[2].getCharacteristics().get(1);
    private final BluetoothGattCharacteristic status = services[2].getCharacteristics().get(2);
    private final Set<BluetoothGattCharacteristic> notifying = new HashSet<>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final ByteArrayOutputStream chunks = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private volatile boolean answering = true;
    private byte[] readerHalf;
    private byte[] sessionKey;
    private byte[] pending = new byte[0];
    private int pendingOffset;

    // The card
    private boolean inserted;
    private boolean powered;
    private final byte[] file = new byte[1024];
    private boolean selected;

    /** A reader at the given address that authenticates with the given 16-byte key, its slot empty. */
    public AcsReaderStandIn(String address, byte[] key) {
        this.key = key.clone();
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("ACR1255U-J1 stand-in");
        services[0].getCharacteristics().get(0).setValue("ACR1255U-J1");
        services[0].getCharacteristics().get(1).setValue(address.replace(":", ""));
        services[0].getCharacteristics().get(2).setValue("1.20");
        services[0].getCharacteristics().get(3).setValue("Stand-in");
        battery.setValue(new byte[] {(byte) 0xFE});
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Sends one advertisement, with the APDU service UUID, to every scan whose filters take it. */
    public void advertise() {
        byte[] ad = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(APDU_SERVICE.getLeastSignificantBits())
                .putLong(APDU_SERVICE.getMostSignificantBits()).array();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(ad), -50, 0);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // Scan settings are not consulted here: each active scan whose filters match (or that has
        // no filters) gets this one result straight away, on the calling thread, always with
        // callback type 1 (all matches), a fixed RSSI of -50 and timestamp 0. On a device, results
        // arrive asynchronously as the radio hears advertisements and follow each scan's callback
        // type and report delay.
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanFilters() == null || scan.scanFilters().stream().anyMatch(f -> f.matches(result))) {
                scan.scanCallback().onScanResult(1, result);
            }
        }
    }

    public void insertCard() {
        setCard(true);
    }

    public void removeCard() {
        setCard(false);
    }

    /** Battery byte: 0 none, 0xFE full, 0xFF USB powered, other values low. */
    public void setBattery(int value) {
        send(battery, new byte[] {(byte) value});
    }

    /** A reader that stops answering still takes packets and reads, but sends nothing back. */
    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    private void setCard(boolean in) {
        synchronized (this) {
            inserted = in;
            powered = false;
        }
        send(status, new byte[] {0x50, (byte) (in ? 0x03 : 0x02)});
    }

    /** A new GATT client: a new session; writes and descriptor writes pass through the reader first. */
    private synchronized void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        client = shadow.getGattCallback();
        sessionKey = null;
        notifying.clear();
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
        }
        for (BluetoothGattCharacteristic c : new BluetoothGattCharacteristic[] {battery, notify, status}) {
            shadow.allowCharacteristicNotification(c);
        }
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                client.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (answering) {
                    client.onCharacteristicRead(g, c, status);
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (d.getValue()[0] != 0) {
                    notifying.add(d.getCharacteristic());
                } else {
                    notifying.remove(d.getCharacteristic());
                }
                client.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                client.onCharacteristicWrite(g, c, status);
                if (c == write) {
                    received(value);
                }
            }
        });
        shadow.notifyConnection(device.getAddress());
    }

    /** Joins the written chunks into a packet; the length field plus 3 gives its size. */
    private synchronized void received(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] packet = incoming.toByteArray();
        if (packet.length < 3 || packet.length < u16le(packet, 1) + 3) {
            return;
        }
        incoming.reset();
        if (!answering) {
            return;
        }
        byte[] reply;
        if (!edcOk(packet)) {
            reply = error(packet[0], 1);
        } else if (packet[0] == 0x72 && sessionKey != null && packet.length > 4
                && (packet.length - 4) % 16 == 0) {
            // Session packet: the AES-encrypted inner packet, answered the same way.
            byte[] inner = aes(Cipher.DECRYPT_MODE, sessionKey,
                    Arrays.copyOfRange(packet, 3, packet.length - 1));
            inner = Arrays.copyOf(inner, Math.min(inner.length, u16le(inner, 1) + 3));
            reply = edcOk(inner) ? answer(inner) : error(inner[0], 1);
            reply = packet(0x22, aes(Cipher.ENCRYPT_MODE, sessionKey,
                    Arrays.copyOf(reply, (reply.length + 15) / 16 * 16)));
        } else if (packet[0] == 0x70 || packet[0] == 0x71) {
            reply = answer(packet);
        } else {
            reply = error(packet[0], 4);
        }
        // Notified in frames of 20 bytes.
        for (int i = 0; i < reply.length; i += 20) {
            send(notify, Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
        }
    }

    private byte[] answer(byte[] packet) {
        byte[] data = Arrays.copyOfRange(packet, 3, packet.length - 1);
        switch (packet[0]) {
            case 0x70:
                // Challenge: the reader's half of the session key, encrypted with the key.
                readerHalf = new byte[16];
                new SecureRandom().nextBytes(readerHalf);
                return packet(0x20, aes(Cipher.ENCRYPT_MODE, key, readerHalf));
            case 0x71: {
                // The pair is the client's random and the reader's half; it matches only with the key.
                if (readerHalf == null || data.length != 32) {
                    return error(packet[0], 6);
                }
                byte[] pair = aes(Cipher.ENCRYPT_MODE, key, data);
                if (!Arrays.equals(readerHalf, Arrays.copyOfRange(pair, 16, 32))) {
                    return error(packet[0], 4);
                }
                sessionKey = new byte[16];
                System.arraycopy(readerHalf, 0, sessionKey, 0, 8);
                System.arraycopy(pair, 0, sessionKey, 8, 8);
                readerHalf = null;
                return packet(0x21, aes(Cipher.ENCRYPT_MODE, key, Arrays.copyOf(pair, 16)));
            }
            case 0x65:
                return packet(0x14, new byte[] {(byte) (!inserted ? 1 : powered ? 3 : 2)});
            case 0x62:
                // Power on: the ATR, or nothing without a card.
                powered = inserted;
                selected = false;
                return packet(0x12, inserted ? ATR : null);
            case 0x63:
                powered = false;
                return packet(0x13, null);
            case 0x61:
                // PPS: a protocol of the ATR (0 T=0, 1 T=1), and Fi and Di no faster than TA1's.
                if (!powered || data.length < 6 || data[0] > 1 || (data[1] & 0xF0) > (ATR[2] & 0xF0)
                        || (data[1] & 15) > (ATR[2] & 15)) {
                    return error(packet[0], 6);
                }
                return packet(0x16, data);
            case 0x6F:
                return powered ? packet(0x11, apdu(data)) : error(packet[0], 5);
            case 0x67:
                return !powered ? error(packet[0], 5)
                        : data.length == 0 ? error(packet[0], 6) : extended(data);
            case 0x6B: {
                // Escape: the reader answers with the command's bytes in reverse order.
                byte[] reversed = new byte[data.length];
                for (int i = 0; i < data.length; i++) {
                    reversed[i] = data[data.length - 1 - i];
                }
                return packet(0x15, reversed);
            }
            default:
                return error(packet[0], 3);
        }
    }

    /** Extended APDU frames: type 0 single, 1 first, 3 middle, 2 last chunk; 16 asks for more reply. */
    private byte[] extended(byte[] data) {
        int type = data[0];
        if (type != 16) {
            chunks.write(data, 1, data.length - 1);
            if (type == 1 || type == 3) {
                return packet(0x17, new byte[] {16});
            }
            pending = apdu(chunks.toByteArray());
            pendingOffset = 0;
            chunks.reset();
        }
        int n = Math.min(261, pending.length - pendingOffset);
        boolean first = pendingOffset == 0;
        boolean last = pendingOffset + n == pending.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(first ? (last ? 0 : 1) : (last ? 2 : 3));
        out.write(pending, pendingOffset, n);
        pendingOffset += n;
        return packet(0x17, out.toByteArray());
    }

    /** The card: SELECT of file 2F01, READ BINARY and UPDATE BINARY, with short or extended lengths. */
    private byte[] apdu(byte[] c) {
        int n = c.length;
        boolean ext = n > 5 && c[4] == 0;
        int off = ext ? 7 : 5;
        int lc = 0;
        int le = -1;
        if (n == 5 || ext && n == 7) {
            le = ext ? u16(c, 5) : c[4] & 0xFF;
        } else if (n > 5) {
            lc = ext ? u16(c, 5) : c[4] & 0xFF;
            le = n > off + lc ? (ext ? u16(c, n - 2) : c[n - 1] & 0xFF) : -1;
        }
        le = le == 0 ? (ext ? 65536 : 256) : Math.max(le, 0);
        if (n < 4 || n > 5 && n < off + lc) {
            return sw(0x6700);
        }
        int offset = u16(c, 2);
        switch (c[0] == 0 ? c[1] : 0) {
            case (byte) 0xA4:
                selected = lc == 2 && u16(c, off) == 0x2F01;
                return sw(selected ? 0x9000 : 0x6A82);
            case (byte) 0xB0:
            case (byte) 0xD6:
                if (!selected) {
                    return sw(0x6986);
                } else if (offset + (c[1] == (byte) 0xB0 ? 0 : lc) > file.length) {
                    return sw(0x6B00);
                } else if (c[1] == (byte) 0xD6) {
                    System.arraycopy(c, off, file, offset, lc);
                    return sw(0x9000);
                }
                int count = Math.min(le, file.length - offset);
                byte[] read = Arrays.copyOfRange(file, offset, offset + count + 2);
                System.arraycopy(sw(count < le ? 0x6282 : 0x9000), 0, read, count, 2);
                return read;
            default:
                return sw(c[0] == 0 ? 0x6D00 : 0x6E00);
        }
    }

    /** Notifies a characteristic, as the framework does, if the client turned its notification on. */
    private void send(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGattCallback callback;
        synchronized (this) {
            c.setValue(value);
            callback = notifying.contains(c) ? client : null;
        }
        // The client's onCharacteristicChanged runs right here, on the thread that called send and
        // before send returns. So a reply to a written packet reaches the client while the
        // intercepting onCharacteristicWrite is still running. The Android framework instead
        // delivers notifications asynchronously on its own callback thread.
        if (callback != null) {
            callback.onCharacteristicChanged(gatt, c, value);
        }
    }

    /** Packet: type, little-endian length of data plus EDC, data, EDC (XOR of all bytes before it). */
    private static byte[] packet(int type, byte[] data) {
        int n = data == null ? 0 : data.length;
        byte[] p = new byte[n + 4];
        p[0] = (byte) type;
        p[1] = (byte) (n + 1);
        p[2] = (byte) ((n + 1) >> 8);
        if (n > 0) {
            System.arraycopy(data, 0, p, 3, n);
        }
        for (int i = 0; i < n + 3; i++) {
            p[n + 3] ^= p[i];
        }
        return p;
    }

    /** An error reply: the reply type of the command, with bit 0x80, and the error code. */
    private static byte[] error(byte command, int code) {
        byte[] commands = {0x70, 0x71, 0x65, 0x62, 0x63, 0x61, 0x6F, 0x67, 0x6B};
        byte[] replies = {0x20, 0x21, 0x14, 0x12, 0x13, 0x16, 0x11, 0x17, 0x15};
        int i = new String(commands).indexOf(command);
        return packet(0x80 | (i < 0 ? 0x7F : replies[i]),
                new byte[] {(byte) code});
    }

    private static boolean edcOk(byte[] p) {
        byte edc = 0;
        for (byte b : p) {
            edc ^= b;
        }
        return p.length >= 4 && edc == 0;
    }

    /** AES-CBC with a zero IV and no padding. */
    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static int u16(byte[] b, int i) {
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }

    private static int u16le(byte[] b, int i) {
        return b[i] & 0xFF | (b[i + 1] & 0xFF) << 8;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("AE44" + id + "-6E87-DF33-ADB8-51DFD29BE725");
    }

    /** A service whose characteristics can be read, written and notified, each with its CCC descriptor. */
    private static BluetoothGattService service(String id, String... characteristics) {
        BluetoothGattService service =
                new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(c), 0x1A, 0x11);
            characteristic.addDescriptor(new BluetoothGattDescriptor(
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0x11));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    private static byte[] atr(int... bytes) {
        byte[] atr = new byte[bytes.length + 3];
        atr[0] = 0x3B;
        atr[1] = (byte) (0x90 | (bytes.length - 5));
        for (int i = 0; i < bytes.length; i++) {
            atr[i + 2] = (byte) bytes[i];
        }
        for (int i = 1; i < atr.length - 1; i++) {
            atr[atr.length - 1] ^= atr[i];
        }
        return atr;
    }
}
