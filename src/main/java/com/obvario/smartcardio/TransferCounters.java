package com.obvario.smartcardio;

/**
 * These are plain fields with no synchronization, so an instance must stay on one thread or be
 * guarded by its users. reset returns everything to zero, the same as a new instance.
 */
class TransferCounters
{
	private int errorCount;
	private int retryCount;
	private int pendingCount;
	private int timeoutCount;
	private int packetCount;
	private int lastStatus;

	/**
	 * This is not bounded below, so calling it at zero makes the count negative.
	 */
	void decrementPendingCount() {
		pendingCount--;
	}

	void decrementRetryCount() {
		retryCount--;
	}

	int getErrorCount() {
		return errorCount;
	}

	int getPacketCount() {
		return packetCount;
	}

	int getLastStatus() {
		return lastStatus;
	}

	int getRetryCount() {
		return retryCount;
	}

	int getTimeoutCount() {
		return timeoutCount;
	}

	int getPendingCount() {
		return pendingCount;
	}

	void setErrorCount(int errorCount) {
		this.errorCount = errorCount;
	}

	void setTimeoutCount(int timeoutCount) {
		this.timeoutCount = timeoutCount;
	}

	void setPacketCount(int packetCount) {
		this.packetCount = packetCount;
	}

	void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

	void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	void setPendingCount(int pendingCount) {
		this.pendingCount = pendingCount;
	}

	void reset() {
		errorCount = 0;
		timeoutCount = 0;
		packetCount = 0;
		lastStatus = 0;
		retryCount = 0;
		pendingCount = 0;
	}
}
