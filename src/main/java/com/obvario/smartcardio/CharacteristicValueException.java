/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class CharacteristicValueException extends CommandException
{
	private static final long serialVersionUID = 1L;

	CharacteristicValueException(String message) {
		super(message);
	}
}
