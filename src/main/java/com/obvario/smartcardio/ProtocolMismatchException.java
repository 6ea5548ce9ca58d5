/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class ProtocolMismatchException extends CommandException
{
	private static final long serialVersionUID = 1L;

	ProtocolMismatchException(String message) {
		super(message);
	}
}
