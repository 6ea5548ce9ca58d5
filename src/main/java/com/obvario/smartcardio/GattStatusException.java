/*
 * CommandException whose message is built from the operation name and its GATT status code; no
 * separate field keeps the status.
 */
package com.obvario.smartcardio;

class GattStatusException extends CommandException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The operation's GATT status is kept in the text, so ("readCharacteristic", 133) gives
	 * "readCharacteristic failed with GATT status 133".
	 */
	GattStatusException(String operation, int status) {
		super(operation + " failed with GATT status " + status);
	}
}
