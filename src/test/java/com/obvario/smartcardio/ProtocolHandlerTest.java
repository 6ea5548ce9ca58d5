/*
 * Tests ATR parsing and protocol selection. ProtocolHandler reads an ATR into supported protocols,
 * convention, guard time, waiting integer and T=1 parameters, and negotiate proposes clock and bit
 * rate indices. SecureBluetoothCard.setProtocol picks a protocol from a request mask, then moves
 * its frame state on or throws. Supported protocols form a mask, 1 for T=0 and 2 for T=1, as the
 * assertions on the commented ATRs show.
 */
package com.obvario.smartcardio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProtocolHandlerTest {
    /** T=1 offered, TA1 0x13 (Fi index 1, Di index 3), TC1 2, TA3 IFSC 0xFE, TB3 BWI 4 CWI 5. */
    private static final byte[] T1_FAST = bytes(0x3B, 0xF0, 0x13, 0x00, 0x02, 0x81, 0x31, 0xFE, 0x45);
    /** Inverse convention, TA1 0x11 (default rates), TD1 T=0 with TC2 = waiting integer 0x20. */
    private static final byte[] T0_INVERSE = bytes(0x3F, 0x90, 0x11, 0x40, 0x20);
    /** TA2 0x01: specific mode, T=1 at TA1's rates (0x95). */
    private static final byte[] SPECIFIC_T1 = bytes(0x3B, 0x90, 0x95, 0x10, 0x01);

    /**
     * Lets ATRs be written as unsigned hex; values above 0x7F wrap to negative bytes, so 0xFE
     * becomes -2.
     */
    static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }

    /**
     * The tests read the card's frameState and protocolHandler fields directly, which works
     * because this class shares the card's package.
     */
    static SecureBluetoothCard newReader() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothManager bluetooth = context.getSystemService(BluetoothManager.class);
        return new SecureBluetoothCard(new BluetoothTerminalManager(context),
                bluetooth.getAdapter().getRemoteDevice("00:11:22:33:AA:BB"));
    }

    private static ProtocolHandler parsed(byte[] atr) {
        ProtocolHandler handler = new ProtocolHandler(new FrameState());
        // reset runs before setAtr and parseAtr, so each ATR is parsed from a fresh handler state.
        handler.reset();
        handler.setAtr(atr);
        handler.parseAtr();
        return handler;
    }

    private static int[] rates(ProtocolHandler handler) {
        TransferCounters counters = handler.getCounters();
        // Clock rate index, bit rate index and speed level, in that order.
        return new int[] { counters.getClockRateIndex(), counters.getBitRateIndex(), counters.getSpeedLevel() };
    }

    @Test
    public void atrGivesProtocolsConventionGuardTimeAndProtocolParameters() {
        ProtocolHandler t1 = parsed(T1_FAST);
        assertEquals(2, t1.getSupportedProtocols());
        assertFalse(t1.isInverseConvention());
        // The guard time comes from TC1, which is 2 here.
        assertEquals(2, t1.getGuardTime());
        TransmitParameters params = t1.getTransmitParameters();
        assertEquals(4, params.getBwi());
        assertEquals(5, params.getCwi());
        assertEquals(0, params.getEdcType());

        ProtocolHandler t0 = parsed(T0_INVERSE);
        assertEquals(1, t0.getSupportedProtocols());
        assertTrue(t0.isInverseConvention());
        assertEquals(0x20, t0.getValuePair().getWaitingInteger());

        // No TD1: T=0 only, with the default waiting integer
        ProtocolHandler bare = parsed(bytes(0x3B, 0x00));
        assertEquals(1, bare.getSupportedProtocols());
        assertEquals(10, bare.getValuePair().getWaitingInteger());

        // A contactless card's pseudo-ATR (TD1 0x80, TD2 0x01) offers T=1
        ProtocolHandler picc = parsed(bytes(0x3B, 0x81, 0x80, 0x01, 0x80, 0x80));
        // Only the T=1 bit is tested, so other bits of the mask may also be set.
        assertEquals(2, picc.getSupportedProtocols() & 2);
    }

    @Test
    public void negotiationLeavesNegotiableOrSpecificStateAndProposesRates() {
        FrameState state = new FrameState();
        ProtocolHandler handler = new ProtocolHandler(state);
        handler.setAtr(T1_FAST);
        handler.parseAtr();
        handler.negotiate();
        // T1_FAST leaves state 5 and proposes TA1's indices 1 and 3 at speed level 1.
        assertEquals(5, state.getCardState());
        assertArrayEquals(new int[] { 1, 3, 1 }, rates(handler));

        // A failed selection drops the speed level, and the reset's new parse keeps it down, so
        // the retry loops of the readers end.
        handler.getCounters().setSpeedLevel(0);
        handler.reset();
        handler.setAtr(T1_FAST);
        handler.parseAtr();
        // Reparsed at speed level 0, the bit rate index falls back to 1 while the clock index
        // stays 1.
        assertArrayEquals(new int[] { 1, 1, 0 }, rates(handler));

        handler.setAtr(T0_INVERSE);
        handler.parseAtr();
        handler.negotiate();
        // T0_INVERSE's TA1 already gives default indices, and the speed level stays 0.
        assertArrayEquals(new int[] { 1, 1, 0 }, rates(handler));

        handler.setAtr(SPECIFIC_T1);
        handler.parseAtr();
        handler.negotiate();
        // TA2 fixes both protocol and rates: state 6, T=1 selected, and TA1's 9 and 5 taken as
        // they stand, with speed level back at 1.
        assertEquals(6, state.getCardState());
        assertEquals(2, handler.getProtocol());
        assertEquals(2, handler.getSupportedProtocols());
        assertArrayEquals(new int[] { 9, 5, 1 }, rates(handler));
    }

    @Test
    public void readerSelectsPreferredProtocolOrRefusesIt() throws Exception {
        SecureBluetoothCard reader = newReader();
        // setProtocol needs card state 2 to select from. It is set again before each call because
        // a call leaves the state at 6 or 5.
        reader.frameState.setCardState(2);
        reader.protocolHandler.setAtr(T1_FAST);
        reader.protocolHandler.parseAtr();
        // Mask 3 allows T=0 and T=1; T=1 is chosen and returned as 2.
        assertEquals(2, reader.setProtocol(3));
        assertEquals(6, reader.frameState.getCardState());
        // After selection the transmit parameters carry the ATR's IFSC 0xFE.
        assertEquals(0xFE, reader.protocolHandler.getTransmitParameters().getIfsd());

        // Bit 31 asks for the default parameters: IFSC 0, which the reader sends as 32
        reader.frameState.setCardState(2);
        assertEquals(2, reader.setProtocol(0x80000002));
        assertEquals(0, reader.protocolHandler.getTransmitParameters().getIfsd());

        reader.frameState.setCardState(2);
        reader.protocolHandler.setAtr(T0_INVERSE);
        reader.protocolHandler.parseAtr();
        try {
            // T0_INVERSE offers only T=0, so asking for T=1 alone throws.
            reader.setProtocol(2);
            fail();
        } catch (ProtocolMismatchException e) {
            assertEquals(5, reader.frameState.getCardState());
            // A refused selection leaves state 5 and clears the supported protocols.
            assertEquals(0, reader.protocolHandler.getSupportedProtocols());
        }

        // State 1 makes setProtocol throw CardRemovedException.
        reader.frameState.setCardState(1);
        try {
            reader.setProtocol(3);
            fail();
        } catch (CardRemovedException e) {
            assertEquals("Card is removed", e.getMessage());
        }
    }
}
