package com.obvario.smartcardio;

/**
 * setStatus and setFlags discard their arguments and have no getters. Only the channel, sequence,
 * length, offset and mode are kept.
 */
class FrameState
{
	private int channelId;
	private int sequence;
	private int length;
	private int offset;
	private int mode;

	// The value is not stored.
	void setStatus(int status) {
	}

	// The value is not stored.
	void setFlags(int flags) {
	}

	int getSequence() {
		return sequence;
	}

	int getLength() {
		return length;
	}

	int getOffset() {
		return offset;
	}

	int getMode() {
		return mode;
	}

	int getChannelId() {
		return channelId;
	}

	void setChannelId(int channelId) {
		this.channelId = channelId;
	}

	void setSequence(int sequence) {
		this.sequence = sequence;
	}

	void setLength(int length) {
		this.length = length;
	}

	void setOffset(int offset) {
		this.offset = offset;
	}

	void setMode(int mode) {
		this.mode = mode;
	}
}
