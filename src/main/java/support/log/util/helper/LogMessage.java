/*
 * Passes a label, an integer value and a tag unchanged to LogHelper.logValue.
 */
package support.log.util.helper;

import shared.util.log.format.LogHelper;

public class LogMessage {
	public static void log(String label, int value, String tag) {
		LogHelper.logValue(label, value, tag);
	}
}
