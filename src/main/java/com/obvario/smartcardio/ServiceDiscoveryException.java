/*
 * CommandException subclass that carries only a message; the type itself names the failure.
 */
package com.obvario.smartcardio;

class ServiceDiscoveryException extends CommandException
{
	private static final long serialVersionUID = 1L;

	ServiceDiscoveryException(String message) {
		super(message);
	}
}
