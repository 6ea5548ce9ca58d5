/*
 * Logs a label followed by an int value, only when debug logging is on, building the text with a
 * StringBuilder.
 */
package shared.util.log.format;

import com.rscja.utility.LogUtility;

public class LogHelper {
	public static void logValue(String label, int value, String tag){
		if(LogUtility.isDebug()){
			LogUtility.myLogDebug(tag, newBuilder(label).append(value).toString());
		}
	}
	
	public static StringBuilder newBuilder(String label){
		return new StringBuilder(label);
	}
}
