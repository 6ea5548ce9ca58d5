/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class CardNotRespondingException extends CommandException
{
	private static final long serialVersionUID = 1L;

	CardNotRespondingException(String message) {
		super(message);
	}
}
