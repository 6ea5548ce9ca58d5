/*
 * Stand-in for the UHF module's device calls (a device, not in this tree). It returns the tag
 * frames handed to it with handFrame, each once and in order, and keeps the mode set on it
 * unless setModeResult has told it to refuse mode changes.
 */
package com.rscja.deviceapi;

import java.util.ArrayDeque;
import java.util.Queue;

public class DeviceAPI {

    private static final DeviceAPI instance = new DeviceAPI();

    private final Queue<char[]> frames = new ArrayDeque<>();
    private char mode;
    private int modeResult;

    public static DeviceAPI getInstance() {
        return instance;
    }

    public synchronized void handFrame(char... frame) {
        frames.add(frame);
    }

    /** 0 lets mode changes through; any other value is what the module answers instead. */
    public synchronized void setModeResult(int result) {
        modeResult = result;
    }

    public synchronized char getMode() {
        return mode;
    }

    public synchronized void clear() {
        frames.clear();
        modeResult = 0;
    }

    public synchronized int UHFSetEPCUserMode(char mode, int arg1, int arg2, int arg3) {
        if (modeResult == 0) {
            this.mode = mode;
        }
        return modeResult;
    }

    public synchronized char[] UHFInventorySingleEPCTIDUSER() {
        return frames.poll();
    }

    /** Copies the next frame into buffer and gives its length, or -1 when none was handed. */
    public synchronized int UHFGetReceived_EX2(char[] buffer) {
        char[] frame = frames.poll();
        if (frame == null) {
            return -1;
        }
        System.arraycopy(frame, 0, buffer, 0, frame.length);
        return frame.length;
    }
}
