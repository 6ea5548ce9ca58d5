/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class DescriptorWriteException extends CommandException
{
	private static final long serialVersionUID = 1L;

	DescriptorWriteException(String message) {
		super(message);
	}
}
