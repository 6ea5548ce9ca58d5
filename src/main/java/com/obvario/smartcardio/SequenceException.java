/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class SequenceException extends CommandException
{
	private static final long serialVersionUID = 1L;

	SequenceException(String message) {
		super(message);
	}
}
