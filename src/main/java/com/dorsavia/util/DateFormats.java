/*
 * Shared SimpleDateFormat constants for the date and time patterns used across the code, each
 * built through Util.sdf; only DEFAULT is given an explicit locale.
 */
package com.dorsavia.util;

import java.text.SimpleDateFormat;
import java.util.Locale;

public interface DateFormats {
	//---- default SimpleDateFormat : "EEE MMM dd HH:mm:ss zzz yyyy"
	public final static SimpleDateFormat DEFAULT = Util.sdf("EEE MMM dd HH:mm:ss zzz yyyy",Locale.US); 
	
	public final static SimpleDateFormat YYYYMM = Util.sdf("yyyyMM"); 
	public final static SimpleDateFormat YYYYMMDD = Util.sdf("yyyyMMdd");
	public final static SimpleDateFormat YYYY_MM_DD = Util.sdf("yyyy-MM-dd");
	public final static SimpleDateFormat YYYYMMDDHHMMSS = Util.sdf("yyyyMMddHHmmss");
	public final static SimpleDateFormat DATETIME = Util.sdf("yyyy-MM-dd HH:mm:ss");
	public final static SimpleDateFormat TIME_AND_MILLIS = Util.sdf("HH:mm:ss.SSS");
	public final static SimpleDateFormat TIME_SHORT = Util.sdf("HH:mm");
	public final static SimpleDateFormat TIME = Util.sdf("HH:mm:ss");
	/**
	 * Same 24-hour fields as TIME but without colons, so 14:05:09 formats as 140509.
	 */
	public final static SimpleDateFormat HHmmss =Util.sdf( "HHmmss");
	
    //timestamp, iso8601
	public final static SimpleDateFormat TIMESTAMP = Util.sdf("yyyyMMdd-HH:mm:ss.SSS");
	public final static SimpleDateFormat TIMESTAMP_BIS = Util.sdf("yyyy/MM/dd-HH:mm:ss.SSS");
	public final static SimpleDateFormat TIMESTAMP_ISO8601 = Util.sdf("yyyy-MM-dd HH:mm:ss.SSS");
	public final static SimpleDateFormat YYYYMMDD_HHMMSS = Util.sdf("yyyyMMdd-HH:mm:ss"); 
	/**
	 * The T between date and time is a quoted literal, a comma separates the milliseconds, and Z
	 * appends the numeric zone offset such as +0100.
	 */
	public final static SimpleDateFormat TIMESTAMP_WITH_TZ = Util.sdf("yyyy-MM-dd'T'HH:mm:ss,SSSZ");
}
