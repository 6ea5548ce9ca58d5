/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class InvalidResponseException extends CommandException
{
	private static final long serialVersionUID = 1L;

	InvalidResponseException(String message) {
		super(message);
	}
}
