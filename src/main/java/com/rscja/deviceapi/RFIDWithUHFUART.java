/*
 * Reads UHF tags through the DeviceAPI module in plain EPC mode. inventorySingleTag and
 * readTagFromBuffer each fetch one raw frame and pass it to parseEpcTag, which returns a
 * UHFTAGInfo or null. free and setEPCMode both put the module back into plain EPC mode, so later
 * frames match the layout the parser expects.
 */
package com.rscja.deviceapi;

import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.exception.ConfigurationException;
import com.rscja.utility.StringUtility;

import java.text.DecimalFormat;
import java.util.Arrays;

/**
 * UHF reader on the module behind getDeviceAPI(), reading in plain EPC mode.
 */
public class RFIDWithUHFUART {

    /** Plain EPC mode, as UHFSetEPCUserMode takes it. */
    private static final char EPC_MODE = 0;

    /**
     * Taken from DeviceAPI.getInstance() when the reader is built; every module call in this class
     * goes through it.
     */
    private final DeviceAPI deviceAPI = DeviceAPI.getInstance();

    protected RFIDWithUHFUART() throws ConfigurationException {
    }

    public DeviceAPI getDeviceAPI() {
        return deviceAPI;
    }

    /**
     * Releases what was set up on the module beyond plain EPC mode.
     */
    public boolean free() {
        return setEPCMode();
    }

    public boolean setEPCMode() {
        // The module reports success as 0; any other return value makes this false.
        return deviceAPI.UHFSetEPCUserMode(EPC_MODE, 0, 0, 0) == 0;
    }

    public UHFTAGInfo inventorySingleTag() {
        return parseEpcTag(deviceAPI.UHFInventorySingleEPCTIDUSER());
    }

    public UHFTAGInfo readTagFromBuffer() {
        char[] buffer = new char[512];
        // The count of chars the module wrote into the buffer, or -1 when there was no frame,
        // which gives null.
        int len = deviceAPI.UHFGetReceived_EX2(buffer);
        return len == -1 ? null : parseEpcTag(Arrays.copyOf(buffer, len));
    }

    /* frame layout in plain EPC mode:
        [0] status (0 = tag read)
        [2] length of PC + EPC
        [3..5) PC
        [5..[2]+3) EPC
        then two RSSI bytes (high byte first) and two antenna bytes (low byte first)
    */
    private UHFTAGInfo parseEpcTag(char[] frame) {
        if (frame == null || frame.length < 5 || frame[0] != 0) {
            return null;
        }
        // Example: a PC + EPC length of 14 puts RSSI at 3 + 14 = 17, so the EPC is frame[5..17),
        // twelve bytes.
        int rssiPos = 3 + frame[2];
        // Below 5 the stated length cannot cover the PC. Past the end means the RSSI and antenna
        // bytes are not all there, e.g. a 19-char frame whose RSSI starts at 17.
        if (rssiPos < 5 || rssiPos + 4 > frame.length) {
            return null;
        }
        // 65535 minus the raw value gives tenths of a dBm below zero; outside 0 to 200 it is N/A.
        int rssi = 65535 - ((frame[rssiPos] & 0xFF) << 8 | frame[rssiPos + 1] & 0xFF);
        // Antenna bytes 01 00 give 0x0001, antenna 1.
        int ant = (frame[rssiPos + 3] & 0xFF) << 8 | frame[rssiPos + 2] & 0xFF;

        UHFTAGInfo tagInfo = new UHFTAGInfo();
        tagInfo.setPc(StringUtility.chars2HexString(Arrays.copyOfRange(frame, 3, 5), 2));
        tagInfo.setEPC(StringUtility.chars2HexString(Arrays.copyOfRange(frame, 5, rssiPos),
                rssiPos - 5));
        // Raw RSSI 0xFF38 gives 65535 - 65336 = 199 tenths, shown as -19.90. Only a value above 0
        // and below 2000 is formatted.
        tagInfo.setRssi(rssi > 0 && rssi < 2000
                ? "-" + new DecimalFormat("##0.00").format(rssi / 10.0f) : "N/A");
        tagInfo.setAnt(String.valueOf(ant));
        return tagInfo;
    }
}
