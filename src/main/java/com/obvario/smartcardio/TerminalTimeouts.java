/*
 * Fixed timeouts: every field is final and set to 10000 ms, which is 10 seconds, and there are no
 * setters, so every instance reports the same values.
 */
package com.obvario.smartcardio;

/**
 * The timeouts, in milliseconds, that a terminal applies to its operations.
 */
public class TerminalTimeouts
{
	/**
	 * Each value is a constant initializer, so editing it here changes it for every instance.
	 */
	private final int connectionTimeout = 10000;
	private final int powerTimeout = 10000;
	private final int protocolTimeout = 10000;
	private final int controlTimeout = 10000;
	private final int apduTimeout = 10000;

	/**
	 * @return the timeout for connecting to the reader and initializing it.
	 */
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	/**
	 * @return the timeout for powering the card on or off.
	 */
	public int getPowerTimeout() {
		return powerTimeout;
	}

	/**
	 * @return the timeout for selecting the card's protocol.
	 */
	public int getProtocolTimeout() {
		return protocolTimeout;
	}

	/**
	 * @return the timeout for a control command.
	 */
	public int getControlTimeout() {
		return controlTimeout;
	}

	/**
	 * @return the timeout for an APDU.
	 */
	public int getApduTimeout() {
		return apduTimeout;
	}
}
