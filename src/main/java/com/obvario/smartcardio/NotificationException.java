/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class NotificationException extends CommandException
{
	private static final long serialVersionUID = 1L;

	NotificationException(String message) {
		super(message);
	}
}
