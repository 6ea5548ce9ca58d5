/*
 * Per-slot card state for a reader. setAtr stores the ATR bytes, and parseAtr turns them into a
 * convention, rates and T=1 parameters. negotiate then moves the shared FrameState to state 5 or 6
 * and fills the TransferCounters with the rates to propose. Calls must go setAtr, parseAtr, then
 * negotiate, because negotiate reads the fields parseAtr sets. The counters, TransmitParameters
 * and ValuePair are created once and handed out by reference for the reader to read and change.
 */
package com.obvario.smartcardio;

/**
 * The card's side of a reader slot: its ATR and what ISO 7816-3 makes of it (supported protocols,
 * clock and bit rate indexes, convention, guard time, T=0 and T=1 parameters), the negotiation
 * that leaves the card state negotiable (5) or specific (6), and the selected protocol (1 = T=0,
 * 2 = T=1, 0 = none).
 */
class ProtocolHandler {

    /** Fi by the clock rate index of TA1; 0 is RFU. */
    private static final int[] CLOCK_RATES = {
        372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0
    };

    /** Di by the bit rate index of TA1; 0 is RFU. */
    private static final int[] BIT_RATES = {
        0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0
    };

    /**
     * Shared with the reader; negotiate writes the card state into it.
     */
    private final FrameState frameState;
    private final TransferCounters counters = new TransferCounters();
    private final TransmitParameters transmitParameters = new TransmitParameters();
    private final ValuePair valuePair = new ValuePair();

    private byte[] atr;
    private int supportedProtocols;
    private int protocol;

    // Parsed from the ATR
    private boolean inverseConvention;
    private int guardTime;
    private int clockRateIndex;
    private int bitRateIndex;
    private boolean specific;
    private int specificProtocol;
    private boolean implicitRates;
    private int ifsc;

    // The indexes in use after a successful protocol selection
    private int selectedClockRateIndex;
    private int selectedBitRateIndex;

    ProtocolHandler(FrameState frameState) {
        this.frameState = frameState;
    }

    /**
     * Forgets the ATR before a power action. The selected protocol stays, so a card that is reset
     * in state 6 gets the same protocol again.
     */
    void reset() {
        atr = null;
        supportedProtocols = 0;
        // Only the specific flag is cleared here; rates, guard time and T=1 parameters keep their
        // values until the next parseAtr.
        specific = false;
    }

    void setAtr(byte[] atr) {
        this.atr = atr;
    }

    /**
     * Parses the ATR. Absent bytes leave the defaults: rate indexes 1 and 1, guard time 0, waiting
     * integer 10, IFSC 32, BWI 4, CWI 13 and LRC. Without TD1 the card offers T=0 only.
     */
    void parseAtr() {
        inverseConvention = false;
        guardTime = 0;
        clockRateIndex = 1;
        bitRateIndex = 1;
        specific = false;
        implicitRates = false;
        ifsc = 32;
        valuePair.setWaitingInteger(10);
        transmitParameters.setBwi(4);
        transmitParameters.setCwi(13);
        transmitParameters.setEdcType(0);
        supportedProtocols = 0;

        // A null or one-byte ATR keeps all defaults, and supportedProtocols stays 0.
        if (atr != null && atr.length >= 2) {
            inverseConvention = ((atr[0] & 0xFF) == 0x3F);
            // Y1 is the high nibble of T0. The low nibble, the historical byte count, is not used,
            // and parsing stops once no TD byte follows.
            int y = (atr[1] & 0xFF) >> 4;
            int next = 2;
            int type = 0;
            boolean t1Parsed = false;

            // Example: 3B 90 96 81 31 FE 45. Level 1 reads TA1 96 (Fi index 9 and Di index 6, both
            // defined, so 512 and 32) and TD1 81, which names T=1. Level 2 has only TD2 31, again
            // T=1, announcing TA3 and TB3. Level 3 reads IFSC 254, BWI 4 and CWI 5, then stops
            // with supportedProtocols 2.
            for (int level = 1; ; level++) {
                // TA, TB, TC and TD of this level, -1 where absent
                int[] bytes = new int[4];
                for (int k = 0; k < 4; k++) {
                    // Bit k of Y says whether the k-th interface byte is present. A byte that Y
                    // announces but that lies past the end of the ATR is treated as absent.
                    bytes[k] = (((y >> k) & 1) != 0 && next < atr.length) ? (atr[next++] & 0xFF) : -1;
                }

                if (level == 1) {
                    // TA1 is used only if both indexes are defined in the tables; otherwise the
                    // default indexes 1 and 1 remain.
                    if (bytes[0] >= 0 && CLOCK_RATES[bytes[0] >> 4] != 0
                            && BIT_RATES[bytes[0] & 0x0F] != 0) {
                        clockRateIndex = bytes[0] >> 4;
                        bitRateIndex = bytes[0] & 0x0F;
                    }
                    if (bytes[2] >= 0) {
                        guardTime = bytes[2];
                    }
                } else if (level == 2) {
                    if (bytes[0] >= 0) {
                        specific = true;
                        // The low nibble of TA2 is the protocol the card runs; any type other than
                        // 0 or 1 maps to 0, meaning none.
                        specificProtocol = protocolBit(bytes[0] & 0x0F);
                        implicitRates = ((bytes[0] & 0x10) != 0);
                    }
                    if (bytes[2] >= 0) {
                        valuePair.setWaitingInteger(bytes[2]);
                    }
                } else if (type == 1 && !t1Parsed) {
                    // The first level after a TD naming T=1 holds its IFSC, BWI/CWI and EDC type.
                    t1Parsed = true;
                    if (bytes[0] >= 0) {
                        ifsc = bytes[0];
                    }
                    if (bytes[1] >= 0) {
                        transmitParameters.setBwi(bytes[1] >> 4);
                        transmitParameters.setCwi(bytes[1] & 0x0F);
                    }
                    if (bytes[2] >= 0) {
                        transmitParameters.setEdcType(bytes[2] & 0x01);
                    }
                }

                // A missing TD ends parsing. At later levels, the protocols named by earlier TDs
                // are kept as they are.
                if (bytes[3] < 0) {
                    if (level == 1) {
                        supportedProtocols = 1;
                    }
                    break;
                }
                type = bytes[3] & 0x0F;
                // Protocols are OR-ed in as TD bytes name them, so an ATR naming both T=0 and T=1
                // ends with 3.
                supportedProtocols |= protocolBit(type);
                y = bytes[3] >> 4;
            }
        }

        applySpeedLevel();
    }

    /**
     * In specific mode (TA2 present) the card already runs the protocol TA2 names, at TA1's rates
     * unless TA2 asks for the implicit ones, and the state becomes 6. Otherwise the state becomes
     * 5, and a selection proposes TA1's rates if they are faster than the default.
     */
    void negotiate() {
        if (specific) {
            // In specific mode the card offers only the protocol TA2 names, and that protocol also
            // becomes the selected one.
            supportedProtocols = specificProtocol;
            protocol = specificProtocol;
            counters.setSpeedLevel(implicitRates ? 0 : 1);
        } else {
            counters.setSpeedLevel(
                    (BIT_RATES[bitRateIndex] * 372 > CLOCK_RATES[clockRateIndex]) ? 1 : 0);
        }
        applySpeedLevel();

        // BaseReader sets 0 here for the default parameters and 1 for the card's own, whose IFSC
        // then takes its place.
        if (transmitParameters.getIfsd() != 0) {
            transmitParameters.setIfsd(ifsc);
        }

        frameState.setCardState(specific ? 6 : 5);
    }

    /**
     * The counters hold what a protocol selection proposes: TA1's clock rate index and bit rate
     * index while the speed level is above 0, else
     * the defaults. A failed selection sets the level to 0, and the reset that follows parses the
     * ATR again without raising it, so the retry runs at the default rates.
     */
    private void applySpeedLevel() {
        boolean fast = (counters.getSpeedLevel() != 0);
        counters.setClockRateIndex(fast ? clockRateIndex : 1);
        counters.setBitRateIndex(fast ? bitRateIndex : 1);
    }

    private static int protocolBit(int type) {
        // Maps a TD protocol type to its mask bit: 0 to 1, 1 to 2, and every other type to 0,
        // which adds nothing.
        return (type == 0) ? 1 : ((type == 1) ? 2 : 0);
    }

    int getSupportedProtocols() {
        return supportedProtocols;
    }

    void setSupportedProtocols(int supportedProtocols) {
        this.supportedProtocols = supportedProtocols;
    }

    int getProtocol() {
        return protocol;
    }

    void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    TransferCounters getCounters() {
        return counters;
    }

    void setSelectedClockRateIndex(int selectedClockRateIndex) {
        this.selectedClockRateIndex = selectedClockRateIndex;
    }

    void setSelectedBitRateIndex(int selectedBitRateIndex) {
        this.selectedBitRateIndex = selectedBitRateIndex;
    }

    boolean isInverseConvention() {
        return inverseConvention;
    }

    int getGuardTime() {
        return guardTime;
    }

    ValuePair getValuePair() {
        return valuePair;
    }

    TransmitParameters getTransmitParameters() {
        return transmitParameters;
    }
}
