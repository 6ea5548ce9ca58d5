/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class BleNotSupportedException extends CommandException
{
	private static final long serialVersionUID = 1L;

	BleNotSupportedException(String message) {
		super(message);
	}
}
