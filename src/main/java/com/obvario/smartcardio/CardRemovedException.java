/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class CardRemovedException extends CommandException
{
	private static final long serialVersionUID = 1L;

	CardRemovedException(String message) {
		super(message);
	}
}
