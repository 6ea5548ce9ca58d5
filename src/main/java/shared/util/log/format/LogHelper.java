package shared.util.log.format;

import com.rscja.utility.LogUtility;

public class LogHelper {
	public static void logValue(String identify, int value, String tag){
		if(LogUtility.isDebug()){
			LogUtility.myLogDebug(tag, newBuilder(identify).append(value).toString());
		}
	}
	
	public static StringBuilder newBuilder(String identy){
		return new StringBuilder(identy);
	}
}
