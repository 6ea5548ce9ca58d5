/*
 * Sets the device time zone and then the wall-clock time, given as epoch milliseconds in DT,
 * through AlarmManager; returns true on success, or false after printing any exception thrown.
 */
package com.example.pmone.utils;

import android.app.AlarmManager;
import android.content.Context;

public class SystemUtils {
    public static boolean setSystemTimeZone(Context context, String timeZone, long DT){
        try {

            AlarmManager mAlarmManager  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // 1.设置时区
            mAlarmManager.setTimeZone(timeZone);
            // 2.设置日期
           mAlarmManager.setTime(DT);

            return true;
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }

    }
}
