/*
 * Checks UhfUserTagReader against the DeviceAPI module. Each test hands the module a raw frame
 * with handFrame, and the reader's next inventorySingleTag or readTagFromBuffer is expected to
 * parse it. A frame is HEAD plus a tail. In EPC-user mode the tail holds a user byte count and the
 * user bytes before RSSI and antenna; in plain EPC mode it holds only RSSI and antenna.
 * setModeResult can make the module refuse a mode change, and the reader must then keep parsing in
 * its old mode.
 */
package com.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rscja.deviceapi.DeviceAPI;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UhfUserTagReaderTest {
    // status 0, PC + EPC length 14, PC 3000, EPC E20000010203040506070809
    private static final char[] HEAD = {0, 0, 14, 0x30, 0, 0xE2, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    // 4 user bytes AABBCCDD, RSSI FF38, antenna 01 00
    private static final char[] USER_TAIL = {4, 0xAA, 0xBB, 0xCC, 0xDD, 0xFF, 0x38, 1, 0};
    /**
     * Plain EPC tail: RSSI FF38, then antenna 01 00, with no user bytes.
     */
    private static final char[] EPC_TAIL = {0xFF, 0x38, 1, 0};

    private final DeviceAPI module = DeviceAPI.getInstance();
    private UhfUserTagReader reader;

    @Before
    public void setUp() throws Exception {
        // clear resets the module, and free puts the reader back into plain EPC mode, so every
        // test starts from that mode.
        module.clear();
        reader = UhfUserTagReader.getInstance();
        reader.free();
    }

    private static char[] frame(char[] tail) {
        char[] frame = Arrays.copyOf(HEAD, HEAD.length + tail.length);
        // Appends the tail right after the 17 HEAD chars, so the RSSI of a plain frame starts at
        // 17.
        System.arraycopy(tail, 0, frame, HEAD.length, tail.length);
        return frame;
    }

    private static void assertTag(String user, UHFTAGInfo tag) {
        assertEquals("E20000010203040506070809", tag.getEPC());
        assertEquals("3000", tag.getPc());
        assertEquals(user, tag.getUser());
        // 0xFF38 gives 65535 - 65336 = 199 tenths of a dBm.
        assertEquals("-19.90", tag.getRssi());
        // Antenna bytes 01 00 are read low byte first, giving 1.
        assertEquals("1", tag.getAnt());
    }

    @Test
    public void enableEpcUserModeSetsTheModule() {
        assertTrue(reader.enableEpcUserMode());
        // The module records 3 once EPC-user mode is on; setEPCMode sets 0.
        assertEquals(3, module.getMode());
    }

    @Test
    public void singleInventoryParsesUserTag() {
        reader.enableEpcUserMode();
        module.handFrame(frame(USER_TAIL));
        assertTag("AABBCCDD", reader.inventorySingleTag());
    }

    @Test
    public void oneUserByteIsKeptBeforeRssiAndAntenna() {
        reader.enableEpcUserMode();
        // A count of 1 means the single byte AB is followed at once by RSSI and antenna, so the
        // user field's length comes from the count byte.
        module.handFrame(frame(new char[] {1, 0xAB, 0xFF, 0x38, 1, 0}));
        assertTag("AB", reader.inventorySingleTag());
    }

    @Test
    public void bufferedReadParsesUserTag() {
        reader.enableEpcUserMode();
        module.handFrame(frame(USER_TAIL));
        assertTag("AABBCCDD", reader.readTagFromBuffer());
    }

    @Test
    public void setEPCModeReadsPlainEpc() {
        reader.enableEpcUserMode();
        assertTrue(reader.setEPCMode());
        assertEquals(0, module.getMode());
        module.handFrame(frame(EPC_TAIL));
        assertTag(null, reader.inventorySingleTag());
    }

    @Test
    public void freeReadsPlainEpc() {
        reader.enableEpcUserMode();
        assertTrue(reader.free());
        module.handFrame(frame(EPC_TAIL));
        assertTag(null, reader.readTagFromBuffer());
    }

    @Test
    public void refusedModeChangeKeepsTheMode() {
        // A non-zero result makes the module refuse the change. The reader returns false and still
        // parses plain EPC frames.
        module.setModeResult(5);
        assertFalse(reader.enableEpcUserMode());
        module.handFrame(frame(EPC_TAIL));
        assertTag(null, reader.inventorySingleTag());

        module.setModeResult(0);
        reader.enableEpcUserMode();
        // The reverse case: a refused setEPCMode leaves the reader parsing user frames.
        module.setModeResult(5);
        assertFalse(reader.setEPCMode());
        module.handFrame(frame(USER_TAIL));
        assertTag("AABBCCDD", reader.inventorySingleTag());
    }

    @Test
    public void shortOrFailedFrameGivesNull() {
        assertNull(reader.readTagFromBuffer());
        // A 21-char frame cut to 19 keeps the RSSI bytes but loses the antenna bytes.
        module.handFrame(Arrays.copyOf(frame(EPC_TAIL), 19));
        assertNull(reader.inventorySingleTag());

        reader.enableEpcUserMode();
        assertNull(reader.readTagFromBuffer());
        char[] failed = frame(USER_TAIL);
        // A non-zero status byte marks a failed read, whatever the rest of the frame holds.
        failed[0] = 1;
        module.handFrame(failed);
        assertNull(reader.inventorySingleTag());
        // A 26-char user frame cut to 24 loses its antenna bytes.
        module.handFrame(Arrays.copyOf(frame(USER_TAIL), 24));
        assertNull(reader.inventorySingleTag());
    }
}
