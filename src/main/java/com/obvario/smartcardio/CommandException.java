/*
 * Checked base of all the library's failure types. It carries only a message and no cause, so one
 * catch clause covers every subclass.
 */
package com.obvario.smartcardio;

/**
 * A reader command or GATT operation that failed. The subclasses say how; the card operations
 * that reach the caller wrap it in a CardException.
 */
class CommandException extends Exception
{
	private static final long serialVersionUID = 1L;

	CommandException(String message) {
		super(message);
	}
}
