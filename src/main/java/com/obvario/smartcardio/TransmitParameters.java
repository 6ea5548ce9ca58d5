package com.obvario.smartcardio;

/**
 * This class holds values only. No setter checks its range, so a zero or negative window, retry
 * limit or timeout is stored as given. reset zeroes every field.
 */
class TransmitParameters
{
	private int ackSequence;
	private int retryLimit;
	private int sendCount;
	private int windowSize;
	private int timeoutMs;
	private int frameLength;

	int getSendCount() {
		return sendCount;
	}

	int getFrameLength() {
		return frameLength;
	}

	int getRetryLimit() {
		return retryLimit;
	}

	int getTimeoutMs() {
		return timeoutMs;
	}

	int getWindowSize() {
		return windowSize;
	}

	int getAckSequence() {
		return ackSequence;
	}

	void setSendCount(int sendCount) {
		this.sendCount = sendCount;
	}

	void setFrameLength(int frameLength) {
		this.frameLength = frameLength;
	}

	void setRetryLimit(int retryLimit) {
		this.retryLimit = retryLimit;
	}

	void setTimeoutMs(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	void setAckSequence(int ackSequence) {
		this.ackSequence = ackSequence;
	}

	void reset() {
		ackSequence = 0;
		retryLimit = 0;
		sendCount = 0;
		windowSize = 0;
		timeoutMs = 0;
		frameLength = 0;
	}
}
