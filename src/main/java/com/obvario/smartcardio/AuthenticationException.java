/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class AuthenticationException extends CommandException
{
	private static final long serialVersionUID = 1L;

	AuthenticationException(String message) {
		super(message);
	}
}
