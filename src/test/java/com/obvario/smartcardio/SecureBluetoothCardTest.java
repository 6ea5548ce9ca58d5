package com.obvario.smartcardio;

import static com.obvario.smartcardio.ProtocolHandlerTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureBluetoothCardTest {

    /** Calls a private member of SecureBluetoothCard: the packet layer has no other way in without a device. */
    private static Object call(Object reader, String name, Class<?>[] types, Object... args) throws Exception {
        Method method = SecureBluetoothCard.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(reader, args);
    }

    private static byte[] build(int type, byte[] data, int offset, int length) throws Exception {
        return (byte[]) call(null, "buildPacket", new Class<?>[] { byte.class, byte[].class, int.class, int.class },
                (byte) type, data, offset, length);
    }

    private static boolean valid(byte[] packet) throws Exception {
        return (Boolean) call(null, "isValidPacket", new Class<?>[] { byte[].class }, (Object) packet);
    }

    private static boolean receive(SecureBluetoothCard reader, byte[] frame) throws Exception {
        return (Boolean) call(reader, "receiveFrame", new Class<?>[] { byte[].class }, (Object) frame);
    }

    @Test
    public void packetsCarryLengthAndEdcAndFailTheCheckWhenChanged() throws Exception {
        byte[] packet = build(0x6F, bytes(0x00, 0xA4, 0x04, 0x00, 0x02, 0x3F), 1, 4);
        assertArrayEquals(bytes(0x6F, 0x05, 0x00, 0xA4, 0x04, 0x00, 0x02, 0x6F ^ 0x05 ^ 0xA4 ^ 0x04 ^ 0x02), packet);
        assertTrue(valid(packet));
        packet[4] ^= 0x10;
        assertFalse(valid(packet));

        byte[] empty = build(0x63, null, 0, 0);
        assertArrayEquals(bytes(0x63, 0x01, 0x00, 0x63 ^ 0x01), empty);
        assertFalse(valid(Arrays.copyOf(empty, 3)));
    }

    @Test
    public void framesOfTwentyBytesAreJoinedIntoOnePacket() throws Exception {
        SecureBluetoothCard reader = ProtocolHandlerTest.newReader();
        byte[] data = new byte[49];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        byte[] packet = build(0x11, data, 0, data.length);
        assertEquals(53, packet.length);

        // A short middle frame abandons the packet, and the next frame starts a new one.
        assertFalse(receive(reader, Arrays.copyOfRange(packet, 0, 20)));
        assertFalse(receive(reader, Arrays.copyOfRange(packet, 20, 33)));

        assertFalse(receive(reader, Arrays.copyOfRange(packet, 0, 20)));
        assertFalse(receive(reader, Arrays.copyOfRange(packet, 20, 40)));
        assertTrue(receive(reader, Arrays.copyOfRange(packet, 40, 53)));
        Field buffer = SecureBluetoothCard.class.getDeclaredField("responseBuffer");
        buffer.setAccessible(true);
        byte[] joined = ((ByteArrayOutputStream) buffer.get(reader)).toByteArray();
        assertArrayEquals(packet, joined);
        assertTrue(valid(joined));
    }

    @Test
    public void onlyPresenceCrossingsWakeTheManager() throws Exception {
        SecureBluetoothCard reader = ProtocolHandlerTest.newReader();
        assertTrue(wakes(reader, 1, 2, 5000));
        assertTrue(wakes(reader, 6, 0, 5000));
        assertFalse(wakes(reader, 2, 6, 300));
    }

    /** Repeats the change until the manager's wait ends, so no signal falls before the wait starts. */
    private static boolean wakes(final SecureBluetoothCard reader, final int from, final int to, long timeout)
            throws Exception {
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
        boolean woke = reader.getManager().waitForChange(timeout);
        notifier.interrupt();
        notifier.join();
        return woke;
    }

    @Test
    public void readerErrorsNameTheirCode() {
        String[] texts = { "Invalid checksum", "Operation timed out", "Invalid command",
                "Authentication is required", "Undefined error", "Invalid data" };
        for (int code = 1; code <= 6; code++) {
            assertEquals("Error " + code + ": " + texts[code - 1], new ReaderErrorException(code).getMessage());
        }
        assertEquals("Error 1000: Command failed", new ReaderErrorException(1000).getMessage());
        assertEquals("Error 7: Unknown error", new ReaderErrorException(7).getMessage());
    }
}
