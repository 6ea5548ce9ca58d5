package com.obvario.smartcardio;

/**
 * setMaxDataRate and setMaxIfsd discard their arguments and have no getters. Only the protocol
 * types, card state, default clock, max clock and default data rate are kept.
 */
class FrameState
{
	private int protocolTypes;
	private int cardState;
	private int defaultClock;
	private int maxClock;
	private int defaultDataRate;

	// The value is not stored.
	void setMaxDataRate(int maxDataRate) {
	}

	// The value is not stored.
	void setMaxIfsd(int maxIfsd) {
	}

	int getCardState() {
		return cardState;
	}

	int getDefaultClock() {
		return defaultClock;
	}

	int getMaxClock() {
		return maxClock;
	}

	int getDefaultDataRate() {
		return defaultDataRate;
	}

	int getProtocolTypes() {
		return protocolTypes;
	}

	void setProtocolTypes(int protocolTypes) {
		this.protocolTypes = protocolTypes;
	}

	void setCardState(int cardState) {
		this.cardState = cardState;
	}

	void setDefaultClock(int defaultClock) {
		this.defaultClock = defaultClock;
	}

	void setMaxClock(int maxClock) {
		this.maxClock = maxClock;
	}

	void setDefaultDataRate(int defaultDataRate) {
		this.defaultDataRate = defaultDataRate;
	}
}
