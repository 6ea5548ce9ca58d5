/*
 * Checks SecureBluetoothCard's packet layer without a device, reaching it through reflection and
 * through members visible in the package. A packet is a type byte, a little-endian length, the
 * data, and a check byte that XORs everything before it; the length counts the data plus the check
 * byte. Incoming notifications of at most 20 bytes are joined until a packet is whole. The longest
 * test subclasses a GATT write characteristic: it reassembles each outgoing packet, records its
 * chunk type and size, and answers at once through handleNotification, so transmitApdu runs to
 * completion on one thread. Other tests cover presence-change wakeups, the response queue and
 * reader error texts.
 */
package com.obvario.smartcardio;

import static com.obvario.smartcardio.ProtocolHandlerTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureBluetoothCardTest {

    /** Calls a private member of SecureBluetoothCard: the packet layer has no other way in without a device. */
    private static Object call(Object reader, String name, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod finds private methods and setAccessible lifts the access check; a null
        // reader calls a static method.
        Method method = SecureBluetoothCard.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(reader, args);
    }

    private static byte[] build(int type, byte[] data, int offset, int length) throws Exception {
        // The parameter types must match buildPacket's signature exactly, with byte for the type,
        // or getDeclaredMethod throws NoSuchMethodException.
        return (byte[]) call(null, "buildPacket", new Class<?>[] { byte.class, byte[].class, int.class, int.class },
                (byte) type, data, offset, length);
    }

    private static boolean valid(byte[] packet) throws Exception {
        // The cast passes the array as the single argument of the varargs call.
        return (Boolean) call(null, "isValidPacket", new Class<?>[] { byte[].class }, (Object) packet);
    }

    private static boolean receive(SecureBluetoothCard reader, byte[] frame) throws Exception {
        return (Boolean) call(reader, "receiveFrame", new Class<?>[] { byte[].class }, (Object) frame);
    }

    @Test
    public void packetsCarryLengthAndEdcAndFailTheCheckWhenChanged() throws Exception {
        // Worked example: data bytes 1 to 4 are A4 04 00 02. The length 5 counts those four plus
        // the check byte, and the check byte XORs 6F, 05, 00 and the data, where the zero bytes
        // drop out of the XOR.
        byte[] packet = build(0x6F, bytes(0x00, 0xA4, 0x04, 0x00, 0x02, 0x3F), 1, 4);
        assertArrayEquals(bytes(0x6F, 0x05, 0x00, 0xA4, 0x04, 0x00, 0x02, 0x6F ^ 0x05 ^ 0xA4 ^ 0x04 ^ 0x02), packet);
        assertTrue(valid(packet));
        // Flipping one bit of a data byte makes the check byte disagree.
        packet[4] ^= 0x10;
        assertFalse(valid(packet));

        // With no data the length is 1, for the check byte alone, so the packet is four bytes; cut
        // to three it lacks its check byte and fails.
        byte[] empty = build(0x63, null, 0, 0);
        assertArrayEquals(bytes(0x63, 0x01, 0x00, 0x63 ^ 0x01), empty);
        assertFalse(valid(Arrays.copyOf(empty, 3)));
    }

    @Test
    public void framesOfTwentyBytesAreJoinedIntoOnePacket() throws Exception {
        SecureBluetoothCard reader = ProtocolHandlerTest.newReader();
        // 49 data bytes plus the type, two length bytes and the check byte make 53, which arrives
        // as frames of 20, 20 and 13.
        byte[] data = new byte[49];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        byte[] packet = build(0x11, data, 0, data.length);
        assertEquals(53, packet.length);

        // A short middle frame abandons the packet, and the next frame starts a new one.
        assertFalse(receive(reader, Arrays.copyOfRange(packet, 0, 20)));
        // After 20 bytes the packet still owes 33, so this 13-byte frame is short and unfinished,
        // and receiveFrame returns false.
        assertFalse(receive(reader, Arrays.copyOfRange(packet, 20, 33)));

        // Sent again from its first byte, the packet completes on the third frame, the only one
        // for which receiveFrame returns true.
        assertFalse(receive(reader, Arrays.copyOfRange(packet, 0, 20)));
        assertFalse(receive(reader, Arrays.copyOfRange(packet, 20, 40)));
        assertTrue(receive(reader, Arrays.copyOfRange(packet, 40, 53)));
        // The joined packet is left in the private responseBuffer, read here by reflection.
        Field buffer = SecureBluetoothCard.class.getDeclaredField("responseBuffer");
        buffer.setAccessible(true);
        byte[] joined = ((ByteArrayOutputStream) buffer.get(reader)).toByteArray();
        assertArrayEquals(packet, joined);
        assertTrue(valid(joined));
    }

    private static void set(SecureBluetoothCard reader, String name, Object value) throws Exception {
        Field field = SecureBluetoothCard.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(reader, value);
    }

    /**
     * A 600-byte APDU goes as 0x67 frames of 261 (type 1), 261 (type 3) and 78 (type 2) bytes;
     * the answer comes back in two frames (type 1, then type 2 after a null frame of type 16),
     * each notified in 20-byte pieces. Here the link is connected but the reader is not
     * authenticated, as initializeCard leaves it before its handshake, so frames go in plain form.
     */
    @Test
    public void extendedApduGoesInChunksAndItsAnswerIsJoined() throws Exception {
        final SecureBluetoothCard reader = ProtocolHandlerTest.newReader();
        // The interceptor makes Robolectric report the GATT connection as soon as it is asked for,
        // so connectGatt returns within its 5000 ms limit with the link up.
        shadowOf(reader.getDevice()).setGattConnectionInterceptor(
                gatt -> shadowOf(gatt).notifyConnection(reader.getDevice().getAddress()));
        reader.connectGatt(5000);

        final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // chunks records "type:payload size" for each whole packet; sent gathers every payload in
        // order so the answer can echo it.
        final List<String> chunks = new ArrayList<String>();
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Overriding setValue catches each frame the reader writes, and every whole packet is
        // answered before that write returns.
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0) {
            // Frames of one outgoing packet gather here until its length field is met.
            private final ByteArrayOutputStream packet = new ByteArrayOutputStream();

            @Override
            public boolean setValue(byte[] value) {
                packet.write(value, 0, value.length);
                byte[] p = packet.toByteArray();
                // A packet is whole when its size equals the little-endian length in bytes 1 and 2
                // plus three header bytes. For the last chunk, 78 payload bytes plus the
                // chunk-type and check bytes give a length of 80 and 83 bytes in all.
                if (p.length == ((p[1] & 0xFF) | ((p[2] & 0xFF) << 8)) + 3) {
                    // Cleared so the next frame begins the next packet.
                    packet.reset();
                    // Byte 3 is the chunk type, and the payload runs from byte 4 to just before
                    // the check byte, hence p.length - 5.
                    int type = p[3];
                    chunks.add(type + ":" + (p.length - 5));
                    sent.write(p, 4, p.length - 5);
                    // The answer: the first 30 bytes sent, then 90 00
                    byte[] all = sent.toByteArray();
                    // Chunks 1 and 3 get the single-byte answer 0. The last chunk, type 2, gets
                    // chunk type 1 followed by the first 30 payload bytes. The null chunk 16 gets
                    // chunk type 2 followed by 90 00.
                    byte[] answer = (type == 16) ? bytes(2, 0x90, 0x00)
                            : (type == 2) ? prefix(1, Arrays.copyOf(all, 30)) : bytes(0);
                    try {
                        // Each answer is built as a type 0x17 packet and fed back in 20-byte
                        // notifications on this thread, so the reader has it before its write call
                        // returns.
                        byte[] reply = build(0x17, answer, 0, answer.length);
                        for (int i = 0; i < reply.length; i += 20) {
                            notify.setValue(Arrays.copyOfRange(reply, i, Math.min(i + 20, reply.length)));
                            reader.handleNotification(notify);
                        }
                    } catch (Exception e) {
                        // setValue cannot throw checked exceptions, so a build failure is rethrown
                        // unchecked and fails the test.
                        throw new AssertionError(e);
                    }
                }
                // The frame is still stored as the characteristic's value.
                return super.setValue(value);
            }
        };
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        set(reader, "apduWriteCharacteristic", write);
        set(reader, "apduNotifyCharacteristic", notify);
        set(reader, "extendedApduSupported", true);
        // Card state and protocol are set directly on the reader's helpers, with no card connect.
        reader.frameState.setCardState(6);
        reader.protocolHandler.setProtocol(2);

        // 601 bytes are sent from offset 1 for 600 bytes, so byte 0 must never appear; the i*7
        // fill makes misplaced bytes show.
        byte[] command = new byte[601];
        for (int i = 0; i < command.length; i++) {
            command[i] = (byte) (i * 7);
        }
        byte[] answer = reader.transmitApdu(command, 1, 600);

        // The 600 bytes split as 261, 261 and 78, followed by the null chunk 16 with no payload.
        assertEquals(Arrays.asList("1:261", "3:261", "2:78", "16:0"), chunks);
        // The answer is command[1..30] followed by 90 00: copyOf pads to 32 with zeros and index
        // 30 becomes 0x90. The chunk-type bytes of both replies are stripped.
        byte[] expected = Arrays.copyOf(Arrays.copyOfRange(command, 1, 31), 32);
        expected[30] = (byte) 0x90;
        assertArrayEquals(expected, answer);
    }

    private static byte[] prefix(int first, byte[] rest) {
        byte[] out = new byte[rest.length + 1];
        out[0] = (byte) first;
        System.arraycopy(rest, 0, out, 1, rest.length);
        return out;
    }

    @Test
    public void onlyPresenceCrossingsWakeTheManager() throws Exception {
        SecureBluetoothCard reader = ProtocolHandlerTest.newReader();
        // The pairs 1 to 2 and 6 to 0 wake the wait within 5000 ms; the pair 2 to 6 does not, so
        // that wait runs out after 300 ms.
        assertTrue(wakes(reader, 1, 2, 5000));
        assertTrue(wakes(reader, 6, 0, 5000));
        assertFalse(wakes(reader, 2, 6, 300));
    }

    /** Repeats the change until the manager's wait ends, so no signal falls before the wait starts. */
    private static boolean wakes(final SecureBluetoothCard reader, final int from, final int to, long timeout)
            throws Exception {
        // The notifier repeats the change every 20 ms until interrupted; an interrupt that lands
        // outside sleep stays set and makes the next sleep throw.
        Thread notifier = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        reader.onCardPresenceChanged(from, to);
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    // The wait has ended
                }
            }
        });
        notifier.start();
        // Blocks on the reader's manager until a change counts or the timeout passes.
        boolean woke = reader.getManager().waitForChange(timeout);
        // Interrupting and joining stop the notifier, so it cannot signal into a later wait.
        notifier.interrupt();
        notifier.join();
        return woke;
    }

    @Test
    public void aResponseTakenFromTheQueueLeavesTheNextCallWaiting() throws Exception {
        final SecureBluetoothCard reader = ProtocolHandlerTest.newReader();
        // A response already queued is returned at once.
        reader.enqueueResponse(bytes(1));
        assertArrayEquals(bytes(1), reader.receiveResponse(1000));
        // The second response comes 200 ms later, so receiveResponse must block on the now empty
        // queue rather than return the one already taken.
        Thread answer = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            reader.enqueueResponse(bytes(2));
        });
        answer.start();
        assertArrayEquals(bytes(2), reader.receiveResponse(5000));
        answer.join();
    }

    @Test
    public void readerErrorsNameTheirCode() {
        String[] texts = { "Invalid checksum", "Operation timed out", "Invalid command",
                "Authentication is required", "Undefined error", "Invalid data" };
        // Codes 1 to 6 index the texts array, and each message reads "Error <code>: <text>". Code
        // 1000 has its own text, and any other code, such as 7, reads "Unknown error".
        for (int code = 1; code <= 6; code++) {
            assertEquals("Error " + code + ": " + texts[code - 1], new ReaderErrorException(code).getMessage());
        }
        assertEquals("Error 1000: Command failed", new ReaderErrorException(1000).getMessage());
        assertEquals("Error 7: Unknown error", new ReaderErrorException(7).getMessage());
    }
}
