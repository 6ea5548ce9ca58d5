package support.log.util.helper;

import shared.util.log.format.LogHelper;

public class LogMessage {
	public static void log(String identify, int value, String tag) {
		LogHelper.logValue(identify, value, tag);
	}
}
