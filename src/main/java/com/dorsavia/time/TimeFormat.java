package com.dorsavia.time;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.TLDateFormat;

import java.text.ParseException;

/** Standardized formats for timestamps for easier readability and compatibility.
 * String patterns follow the SimpleDateFormat syntax and are threadsafe, unlike java.text.SimpleDateFormat.
 * Dates always in UTC.
 *
 */
public enum TimeFormat {
	/**
	 * Each constant has a full pattern and an alternative. The alternative's length decides which
	 * pattern parse uses.
	 */
	TIME_ONLY("HH:mm:ss")
	,TIME_WITH_MS("HH:mm:ss.SSS", "HH:mm:ss")
	,YEAR_ONLY("yyyy")
	,MONTH_YEAR("yyyyMM")
	,DATE("yyyyMMdd")
	,TS_SEC_ONLY("yyyyMMdd-HH:mm:ss")
	,TS_WITH_MILLI("yyyyMMdd-HH:mm:ss.SSS", "yyyyMMdd-HH:mm:ss")
	,TS_WITH_MICRO("yyyyMMdd-HH:mm:ss.SSSSSS", "yyyyMMdd-HH:mm:ss")
	,TS_WITH_NANO("yyyyMMdd-HH:mm:ss.SSSSSSSSS", "yyyyMMdd-HH:mm:ss")
	;

	private final static Log log = Logging.get(TimeFormat.class);

	private final TLDateFormat fmt;
	private final TLDateFormat alternativeFmt;
	private final int minLength;
	private final int maxLength;

	public final boolean hasYear;
	public final boolean hasMonth;
	public final boolean hasDay;
	public final boolean hasTime;
	public final boolean hasMilli;
	public final boolean hasMicro;
	public final boolean hasNano;
	public final boolean hasDate;

	private final String pattern;

	TimeFormat(String fmt) {
		this(fmt, fmt);
	}

	TimeFormat(String fmt, String alternativeFmt) {
		this.pattern = fmt;
		this.fmt= new TLDateFormat(fmt, "UTC");
		this.alternativeFmt= new TLDateFormat(alternativeFmt, "UTC");
		// For TS_WITH_MILLI, minLength is 17 and maxLength is 21.
		this.minLength= alternativeFmt.length();
		this.maxLength= fmt.length();
		// Flags are plain substring tests: hasNano implies hasMicro, which implies hasMilli.
		this.hasYear= fmt.contains("yyyy");
		this.hasMonth= fmt.contains("MM");
		this.hasDay=fmt.contains("dd");
		this.hasDate = hasYear && hasMonth && hasDay;
		this.hasTime= fmt.contains("HH:mm:ss");
		this.hasMilli= fmt.contains("SSS");
		this.hasMicro= fmt.contains("SSSSSS");
		this.hasNano= fmt.contains("SSSSSSSSS");
	}

	/** Parse a date string. A string of the minimum length is parsed with the alternative (shorter) format. */
	public long parse(String dateString) throws ParseException {
		// Only exactly minLength switches patterns; every other length goes to the full pattern.
		if (dateString.length() == minLength) {
			return alternativeFmt.parse(dateString).getTime();
		}
		if (hasMicro && dateString.length() > TS_WITH_MILLI.maxLength) {
			return TS_WITH_MILLI.fmt.parse(dateString.substring(0, TS_WITH_MILLI.maxLength)).getTime();
		}
		return fmt.parse(dateString).getTime();
	}

	/** Format according to this format.
	@param ts Timestamp to format.
	@return Re: formatted timestamp. */
	public String format(long ts) {
		if (hasMicro) {
			return TS_WITH_MILLI.fmt.format(ts) + (hasNano ? "000000" : "000");
		}
		return fmt.format(ts);
	}


	/** Get the formatting pattern, compatible with {@link java.text.SimpleDateFormat}.
	@return Re: pattern. */
	public String getPattern() { return pattern; }

	public int getMinLength() { return minLength;}
	public int getFullLength() { return maxLength;}

	/**
	 * Append the formatted timestamp into the supplied buffer. This is useful if you construct
	 * timestamps of all kind from scratch but want standard formatting.
	 * @param buf Buffer to append into.
	 * @param year Year of timestamp UTC (e.g. 2011)
	 * @param month Month of year UTC (1-12)
	 * @param day Day of month UTC (1-31)
	 * @param hour Hour of day UTC (0-23)
	 * @param min Minute of hour UTC (0-59)
	 * @param sec Second of minute UTC (0-59)
	 * @param milli Milliseconds (0-999)
	 * @return buf
	 */
	public StringBuilder append(final StringBuilder buf, final int year, final int month, final int day,
			final int hour, final int min, final int sec, final int milli) {
		// On any out-of-range field, the buffer is cut back here so no partial timestamp is left.
		int initialLen = buf.length();
		try {
			if (hasYear) { append4(buf, year); }
			if (hasMonth) { append2(buf, month); }
			if (hasDay) { append2(buf, day); }
			if (hasTime) {
				// The '-' separator appears only when a date precedes the time.
				if (hasDay) { buf.append('-'); }
				append2(buf, hour);
				buf.append(':');
				append2(buf, min);
				buf.append(':');
				append2(buf, sec);
			}
			// Only millis are written here; appendNanos adds micro and nano digits after this.
			if (hasMilli) {
				buf.append('.');
				append3(buf, milli);
			}
		} catch (Exception e) {
			log.error("Could not encode invalid date year=%s month=%s day=%s hour=%s min=%s sec=%s milli=%s", year,month,day,hour,min,sec,milli);
			buf.setLength(initialLen);
		}
		return buf;
	}

	private static void append4(final StringBuilder buf, final int val) {
		if (val < 0 || val > 9999)
			throw new IllegalArgumentException("Invalid value: "+val);
		// Example: 2011 gives '2', then append3(11) gives "011".
		char b= intToChar(val/1000);
		buf.append(b);
		append3(buf, val%1000);
	}
	private static void append3(final StringBuilder buf, final int val) {
		if (val < 0 || val > 999)
			throw new IllegalArgumentException("Invalid value: "+val);
		char b= intToChar(val/100);
		buf.append(b);
		append2(buf, val%100);
	}
	private static void append2(final StringBuilder buf, final int val) {
		if (val < 0 || val > 99)
			throw new IllegalArgumentException("Invalid value: "+val);
		char b= intToChar(val/10);
		buf.append(b);
		b= intToChar(val%10);
		buf.append(b);
	}
	private static char intToChar(int i) {
		if (i < 0 || i > 9)
			throw new IllegalArgumentException("Not a digit: "+i);
		return (char) (i+'0');
	}

	/** Append optional sub-millisecond parts. Sub-millisecond parts are strictly optional. You can use 0 if your
	provider does not support them.
	@param buf Builder to append numbers to.
	@param micro Microseconds sub-millisecond part.
	@param nano Nanoseconds sub-microsecond part.
	@return Builder instance (buf).
	*/
	public StringBuilder appendNanos(final StringBuilder buf, final int micro, final int nano) {
		// No '.' is written; the digits follow the millis directly. Micro 5 and nano 42 give
		// "005042". Unlike append, out-of-range values throw here.
		if (hasMicro) append3(buf, micro);
		if (hasNano) append3(buf, nano);
		return buf;
	}

	/**
	 * Indexes into the array returned by read.
	 */
	public final static int YEAR= 0;
	public final static int MONTH= 1;
	public final static int DAY= 2;
	public final static int HOUR= 3;
	public final static int MIN= 4;
	public final static int SEC= 5;
	public final static int MILLI= 6;
	public final static int MICRO= 7;
	public final static int NANO= 8;

	/** Read a formatted date and provide the fields.
	 *
	@param str The string to read, matching *exactly* one of the specs of this enum.
	@return The values, indexed by YEAR to NANO. Fields not present are zero.
	*/
	public int[] read(String str) {
		final int[] res= new int[NANO+1];

		int pos= 0;
		if (hasYear) {
			res[YEAR]= readInt(str, pos, 4);
			pos+= 4;
		}
		if (hasMonth) {
			res[MONTH]= readInt(str, pos, 2);
			pos+= 2;
		}
		if (hasDay) {
			res[DAY]= readInt(str, pos, 2);
			pos+= 2;
		}
		if (hasTime) {
			if (hasDay) {
				// Skips the '-' between date and time.
				pos+= 1;
			}
			res[HOUR]= readInt(str, pos, 2);
			// Skips the ':' separator.
			pos+= 2+1;
			res[MIN]= readInt(str, pos, 2);
			pos+= 2+1;
			res[SEC]= readInt(str, pos, 2);
			pos+= 2;
		}
		int end= str.length();
		// Needs the '.' plus at least one character, so a string ending at the seconds or at a
		// lone '.' leaves sub-second fields zero.
		if (hasMilli && pos+1<end) {
			pos++;
			res[MILLI]= readInt(str, pos, 3);
			pos+= 3;
			// Micro and nano follow in three-digit groups with no separator.
			if (pos < end) {
				res[MICRO]= readInt(str, pos, 3);
				pos+= 3;
				if (pos < end) {
					res[NANO]= readInt(str, pos, 3);
					pos+= 3;
				}
			}
		}

		return res;
	}

	/**
	 * A leading '-' negates the value. A leading '.' with len > 1 yields 0. An embedded '.' stops
	 * with the digits so far, so "12.4" with len 4 gives 12. Fewer than len characters throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static int readInt(String str, int pos, int len) {
		if (str.length() < pos+len) {
			throw new ArrayIndexOutOfBoundsException("Cannot read "+len+" bytes from pos "+pos+" in "+str);
		}
		int res= 0;
		boolean neg= false;
		int i= 0;
		if (str.charAt(pos)=='-') {
			if (len <= 1) {
				throw except("Invalid int", str, pos, len);
			}
			neg= true;
			i++;
		} else if (str.charAt(pos)=='.') {
			if (len > 1) {
				res= 0;
				return res;
			} else {
				throw except("Invalid int", str, pos, len);
			}
		}
		while (i<len) {
			final char c= str.charAt(i+pos);
			if (c < '0' || c > '9') {
				if (c == '.') {
					break;
				}
				throw except("Invalid int", str, pos, len);
			}
			final int oldRes= res;
			res= res*10+(c-'0');
			if (res < oldRes) {
				if (neg)
					throw except("Lesser than Integer.MIN_VALUE+1", str, pos, len);
				else
					throw except("Greater than Integer.MAX_VALUE", str, pos, len);
			}
			i++;
		}
		if (neg) {
			res= -res;
		}
		return res;
	}

	private static NumberFormatException except(String err, String data, int pos, int len) {
		return new NumberFormatException(err+" '"+data.substring(pos, pos+len)+"' in "+data);
	}
}
