/*
 * Wraps a UHF reader as a lazily created singleton that, once EPC+user mode is switched on at the
 * device, answers inventorySingleTag and readTagFromBuffer with its own polling and frame parsing
 * instead of the base-class reads. The epcUserMode flag picks between the two paths: it is set
 * only after the device accepts the mode, and a successful setEPCMode or free clears it. pollTag
 * fetches either a one-shot inventory result or the next buffered frame, and parseTag turns a
 * frame into a UHFTAGInfo holding PC, EPC, user data, RSSI and antenna, or null when the frame's
 * lengths do not fit.
 */
package com.custom;

import android.util.Log;

import com.rscja.deviceapi.RFIDWithUHFUART;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.Arrays;

class UhfUserTagReader extends RFIDWithUHFUART {

    private static final String errorTag = StringUtility.b + "UHFUARTUAE";
    private static UhfUserTagReader instance;

    /**
     * Selects pollTag over the base-class reads; true only from a successful enableEpcUserMode
     * until setEPCMode succeeds or free runs.
     */
    private boolean epcUserMode = false;
    /**
     * Reused for every buffered read, so it is zeroed before each fill; it is reached only through
     * readTagFromBuffer, which holds the instance lock.
     */
    private char[] receiveBuffer = new char[512];

    protected UhfUserTagReader() throws ConfigurationException {
    }

    /**
     * Asks the device for EPC+user mode; any nonzero result code is logged and reported as false.
     */
    private synchronized boolean applyEpcUserMode() {
        int result = getDeviceAPI().UHFSetEPCUserMode((char) 3, 32, 1, 0);
        if (result != 0) {
            Log.e(errorTag, "setEPCAndTamperAlarm() err :" + result);
            return false;
        }
        return true;
    }

    public static synchronized UhfUserTagReader getInstance() throws ConfigurationException {
        if (instance == null) {

            synchronized (UhfUserTagReader.class) {
                if (instance == null) {
                    instance = new UhfUserTagReader();
                }
            }
        }

        return instance;
    }

    /**
     * Sets the flag only when the device accepted the mode, so a failed switch leaves reads on the
     * base-class path.
     */
    public synchronized boolean enableEpcUserMode() {
        boolean ok = applyEpcUserMode();
        if (ok) {
            epcUserMode = true;
        }
        return ok;
    }

    @Override
    public boolean free() {
        // Clears the flag before releasing the device, so a later session reads through the base
        // class until the mode is enabled again.
        epcUserMode = false;
        return super.free();
    }


    @Override
    public synchronized UHFTAGInfo inventorySingleTag() {
        if (epcUserMode) {
            return pollTag(true);
        }
        return super.inventorySingleTag();
    }

    @Override
    public synchronized UHFTAGInfo readTagFromBuffer() {
        if (epcUserMode) {
            return pollTag(false);
        }
        return super.readTagFromBuffer();
    }

    @Override
    public synchronized boolean setEPCMode() {
        if (super.setEPCMode()) {
            epcUserMode = false;
            return true;
        }
        return false;
    }

    /**
     * A frame is parsed only when its first char, the status, is 0; otherwise, or when the device
     * returns nothing or -1, the result is null.
     */
    private UHFTAGInfo pollTag(boolean single) {
        char[] uhfTagBuffer;
        if (single) {
            uhfTagBuffer = getDeviceAPI().UHFInventorySingleEPCTIDUSER();
            if (uhfTagBuffer == null || uhfTagBuffer.length == 0 || uhfTagBuffer[0] != 0) {
                return null;
            }
            return parseTag(uhfTagBuffer);
        }

        // Zeroing keeps bytes from an earlier, longer frame from being read as length, RSSI or
        // antenna fields of this one.
        for(int i = 0; i < receiveBuffer.length; i++)
            receiveBuffer[i] = 0;

        if (getDeviceAPI().UHFGetReceived_EX2(this.receiveBuffer) != -1) {
            if (receiveBuffer[0] == 0)
                return parseTag(receiveBuffer);
        }

        return null;
    }

/* uhfTagBuffer layout as read below:
        [0] status (0 = tag read)
        [2] length of PC + EPC
        [3..5) PC
        [5..[2]+3) EPC
        then one byte with the user data length, the user data,
        two RSSI bytes and two antenna bytes (low byte first)
    */

    private UHFTAGInfo parseTag(char[] uhfTagBuffer) {
        UHFTAGInfo tagInfo = new UHFTAGInfo();

        int antennaHigh, antennaLow, userHigh, userLow, epcHigh, epcLow, rssiLow, rssiHigh;
        if (uhfTagBuffer.length < 5) {
            return null;
        }
        // ipos points at the user-length byte: with [2]=14 (2 PC + 12 EPC) ipos is 17 and the EPC
        // is [5..17); a value below 5 would leave no room for the PC.
        int ipos = 3 + uhfTagBuffer[2];
        if (ipos < 5 || ipos >= uhfTagBuffer.length) {
            return null;
        }

        userLow = ipos + 1;
        // With a length byte of 4 at index 17, user data is [18..22), RSSI [22..24) and antenna
        // [24..26).
        userHigh = ipos + 1 + uhfTagBuffer[ipos];
        int userLen = userHigh - userLow;

        // A user length of 0 counts as no user data, and RSSI is then read right after the
        // length byte.
        if (userLen > 0) {
            char[] user = Arrays.copyOfRange(uhfTagBuffer, userLow, userHigh);
            tagInfo.setUser(StringUtility.chars2HexString(user, user.length));

            antennaLow = userHigh + 2;
            antennaHigh = antennaLow + 2;
            rssiLow = userHigh;
        } else {
            tagInfo.setUser("");

            antennaLow = userLow + 2;
            antennaHigh = antennaLow + 2;
            rssiLow = userLow;
        }
        // The user and RSSI ranges end before the antenna bytes, so this one check rejects any
        // frame too short to hold all of them.
        if (antennaHigh > uhfTagBuffer.length) {
            return null;
        }
        rssiHigh = antennaLow;
        epcLow = 5;
        epcHigh = ipos;

        char[] antennabuffer = Arrays.copyOfRange(uhfTagBuffer, antennaLow, antennaHigh);
        char[] rssibuffer = Arrays.copyOfRange(uhfTagBuffer, rssiLow, rssiHigh);
        char[] pcbuffer = Arrays.copyOfRange(uhfTagBuffer, 3, 5);
        char[] epcbuffer = Arrays.copyOfRange(uhfTagBuffer, epcLow, epcHigh);

        StringBuilder antenna = new StringBuilder();

        antennaLow = antennabuffer[0] & 0xFF;
        antennaHigh = antennabuffer[1] & 0xFF;
        // Antenna bytes come low byte first: [0x01, 0x00] gives antenna 1.
        int antennaNumber = (antennaHigh << 8) | antennaLow;
        antenna = new StringBuilder(antenna + "" + antennaNumber);

        String rssiHex = StringUtility.chars2HexString(rssibuffer, rssibuffer.length);
        String pc = StringUtility.chars2HexString(pcbuffer, pcbuffer.length);
        String epc = StringUtility.chars2HexString(epcbuffer, epcbuffer.length);
        // RSSI counts down from 65535 in tenths: hex FFB5 is 65461, giving (65535 - 65461) / 10 =
        // 7.4, shown as "-7.40".
        float rssiValue = (65535 - Integer.parseInt(rssiHex, 16)) / 10.0f;
        String rssiText = "N/A";

        // Results outside the open range 0 to 200 are shown as "N/A".
        if (rssiValue < 200 && rssiValue > 0) {
            DecimalFormat df = new DecimalFormat("##0.00");
            rssiText = "-" + df.format(rssiValue);
        }

        tagInfo.setAnt(antenna.toString());
        tagInfo.setRssi(rssiText);
        tagInfo.setPc(pc);
        tagInfo.setEPC(epc);

        return tagInfo;
    }
}
