/*
 * Builds a command exception whose message joins a reader error code with a fixed description, so
 * code 2 gives "Error 2: Operation timed out".
 */
package com.obvario.smartcardio;

class ReaderErrorException extends CommandException
{
	private static final long serialVersionUID = -9066740146073964643L;

	ReaderErrorException(int errorCode) {
		super(describeError(errorCode));
	}

	private static String describeError(int errorCode) {
		String msg;
		switch (errorCode) {
		case 1:
			msg = "Invalid checksum";
			break;
		case 2:
			msg = "Operation timed out";
			break;
		case 3:
			msg = "Invalid command";
			break;
		case 4:
			msg = "Authentication is required";
			break;
		case 5:
			msg = "Undefined error";
			break;
		case 6:
			msg = "Invalid data";
			break;
		case 1000:
			msg = "Command failed";
			break;
		// Any code other than 1 to 6 or 1000, including 0 and negatives, gets this generic text
		// but keeps its number in the message.
		default:
			msg = "Unknown error";
		}
		return "Error " + errorCode + ": " + msg;
	}
}
