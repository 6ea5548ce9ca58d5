/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class DescriptorNotFoundException extends CommandException
{
	private static final long serialVersionUID = 1L;

	DescriptorNotFoundException(String message) {
		super(message);
	}
}
