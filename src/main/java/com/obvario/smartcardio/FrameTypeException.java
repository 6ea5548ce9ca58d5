/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class FrameTypeException extends CommandException
{
	private static final long serialVersionUID = 1L;

	FrameTypeException(String message) {
		super(message);
	}
}
