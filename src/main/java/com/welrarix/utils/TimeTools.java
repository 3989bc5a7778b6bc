/*
 * Turns a yyyy-MM-dd HH:mm:ss end time into the time left as HH:MM:SS, "0" once it has passed, or
 * "" when the text fails to parse; the parser and working fields are static and shared by every
 * call.
 */
package com.welrarix.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeTools {
	
	static Date endDate = null;
	static Long endTime = null;
	static Long nowTime = null;
	public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);
	
	public static String getRemainTime(String time){
		try {
			endDate = sdf.parse(time);
			endTime = endDate.getTime();
			nowTime = System.currentTimeMillis();
			return formatTime((endTime - nowTime) / 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	private static String formatTime(Long remain){
		String timeString;
		// For 90061 seconds this gives 25, 1 and 1, so "25:01:01", since hours are not wrapped at
		// 24. A past time such as -5 gives 0, 0 and -5, because Java's remainder keeps the sign,
		// so every part is at most zero and "0" is returned.
		Long hours = remain / 3600;
		Long minus = remain%3600 / 60;
		Long seconds = remain%3600%60;
		if (hours <= 0 && minus <= 0 && seconds <= 0) {
			timeString = "0";
		} else {
			String strHour = formatString(hours);
			String strMin  = formatString(minus);
			String strSec  = formatString(seconds);
			timeString = strHour + ":" + strMin + ":" + strSec;
		}
		
		return timeString;
	}
	
	private static String formatString(long hour){
		if (hour < 10) {
			return "0" + hour;
		} else {
			return hour + "";
		}
	}
}
