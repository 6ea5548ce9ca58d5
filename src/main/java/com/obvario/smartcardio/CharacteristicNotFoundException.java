/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class CharacteristicNotFoundException extends CommandException
{
	private static final long serialVersionUID = 1L;

	CharacteristicNotFoundException(String message) {
		super(message);
	}
}
