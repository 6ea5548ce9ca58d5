/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class DeviceNotConnectedException extends CommandException
{
	private static final long serialVersionUID = 1L;

	DeviceNotConnectedException(String message) {
		super(message);
	}
}
