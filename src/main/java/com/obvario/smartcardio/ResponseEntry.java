/*
 * Mutable holder for one byte array; getData returns the stored reference itself.
 */
package com.obvario.smartcardio;

/**
 * One response in a reader's response queue.
 */
class ResponseEntry
{
	private byte[] data;

	byte[] getData() {
		return data;
	}

	void setData(byte[] data) {
		this.data = data;
	}
}
