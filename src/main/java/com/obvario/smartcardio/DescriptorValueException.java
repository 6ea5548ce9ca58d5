/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class DescriptorValueException extends CommandException
{
	private static final long serialVersionUID = 1L;

	DescriptorValueException(String message) {
		super(message);
	}
}
