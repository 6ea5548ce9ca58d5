/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class CharacteristicReadException extends CommandException
{
	private static final long serialVersionUID = 1L;

	CharacteristicReadException(String message) {
		super(message);
	}
}
