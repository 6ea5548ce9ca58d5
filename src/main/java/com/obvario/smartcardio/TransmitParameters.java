package com.obvario.smartcardio;

/**
 * This class holds values only. No setter checks its range, so a zero or negative BWI, CWI,
 * EDC type or timeout is stored as given. reset zeroes every field.
 */
class TransmitParameters
{
	private int ifsd;
	private int cwi;
	private int bwi;
	private int edcType;
	private int timeoutMs;
	private int frameLength;

	int getBwi() {
		return bwi;
	}

	int getFrameLength() {
		return frameLength;
	}

	int getCwi() {
		return cwi;
	}

	int getTimeoutMs() {
		return timeoutMs;
	}

	int getEdcType() {
		return edcType;
	}

	int getIfsd() {
		return ifsd;
	}

	void setBwi(int bwi) {
		this.bwi = bwi;
	}

	void setFrameLength(int frameLength) {
		this.frameLength = frameLength;
	}

	void setCwi(int cwi) {
		this.cwi = cwi;
	}

	void setTimeoutMs(int timeoutMs) {
		this.timeoutMs = timeoutMs;
	}

	void setEdcType(int edcType) {
		this.edcType = edcType;
	}

	void setIfsd(int ifsd) {
		this.ifsd = ifsd;
	}

	void reset() {
		ifsd = 0;
		cwi = 0;
		bwi = 0;
		edcType = 0;
		timeoutMs = 0;
		frameLength = 0;
	}
}
