/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class UnexpectedMessageException extends CommandException
{
	private static final long serialVersionUID = 1L;

	UnexpectedMessageException(String message) {
		super(message);
	}
}
