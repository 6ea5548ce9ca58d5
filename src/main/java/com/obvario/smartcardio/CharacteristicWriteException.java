/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class CharacteristicWriteException extends CommandException
{
	private static final long serialVersionUID = 1L;

	CharacteristicWriteException(String message) {
		super(message);
	}
}
