/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class OperationCancelledException extends CommandException
{
	private static final long serialVersionUID = 1L;

	OperationCancelledException(String message) {
		super(message);
	}
}
