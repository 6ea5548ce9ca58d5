/*
 * Holds mutable integer counters for transfers: error and timeout counts, a speed level, the last
 * status, and clock-rate and bit-rate indexes. Each field is read and written independently, and
 * reset zeroes all six together.
 */
package com.obvario.smartcardio;

class TransferCounters
{
	private int errorCount;
	private int clockRateIndex;
	private int bitRateIndex;
	private int timeoutCount;
	private int speedLevel;
	private int lastStatus;

	/**
	 * This is not bounded below, so calling it at zero makes the index negative.
	 */
	void decrementBitRateIndex() {
		bitRateIndex--;
	}

	/**
	 * Also has no lower bound, so calling it from 0 gives -1.
	 */
	void decrementClockRateIndex() {
		clockRateIndex--;
	}

	int getErrorCount() {
		return errorCount;
	}

	int getSpeedLevel() {
		return speedLevel;
	}

	int getLastStatus() {
		return lastStatus;
	}

	int getClockRateIndex() {
		return clockRateIndex;
	}

	int getTimeoutCount() {
		return timeoutCount;
	}

	int getBitRateIndex() {
		return bitRateIndex;
	}

	void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	void setTimeoutCount(int timeoutCount) {
		this.timeoutCount = timeoutCount;
	}

	void setSpeedLevel(int speedLevel) {
		this.speedLevel = speedLevel;
	}

	void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

	/**
	 * Stores any value, negatives included, without a range check.
	 */
	void setClockRateIndex(int clockRateIndex) {
		this.clockRateIndex = clockRateIndex;
	}

	void setBitRateIndex(int bitRateIndex) {
		this.bitRateIndex = bitRateIndex;
	}

	/**
	 * Returns the object to the all-zero state a new instance starts with, since int fields
	 * default to 0.
	 */
	void reset() {
		errorCount = 0;
		timeoutCount = 0;
		speedLevel = 0;
		lastStatus = 0;
		clockRateIndex = 0;
		bitRateIndex = 0;
	}
}
