package com.dorsavia.util;

import com.dorsavia.util.unsafe.UnsafeTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Binary string utilities (appending hexadecimal digits...)
 * 
 */
public class StringUtils {

	/* =========== Join ============ */

	/**
	 * Join strings with a separator.
	 * 
	 * @return null strings become a "null" string.
	 */
	public static final String join(String separator, String... objs) {
		// Zero and one elements return early, so the sizing below always has at least one
		// separator.
		if (objs.length == 1) {
			return String.valueOf(objs[0]);
		}

		if (objs.length == 0) {
			return "";
		}

		// Pre-calc length
		int sepLength = separator.length();
		// The output length is computed exactly so the char array needs no resizing; a null counts
		// as the 4 chars of "null". Example: ("," , "ab", null) gives 1 + 2 + 4 = 7.
		int size = ((objs.length - 1) * sepLength);
		for (String s : objs) {
			size += (s == null ? 4 : s.length());
		}

		char[] ch = new char[size];

		int pos = 0;
		for (int i = 0; i < objs.length; i++) {
			if (i > 0) {
				separator.getChars(0, sepLength, ch, pos);
				pos += sepLength;
			}
			String s = objs[i];
			if (s == null) {
				s = "null";
			}
			s.getChars(0, s.length(), ch, pos);
			pos += s.length();
		}
		return UnsafeTool.newString(ch);
	}

	/**
	 * Join strings.
	 */
	public static final String join(String separator, Object... strings) {
		if (strings.length == 0) {
			return "";
		}

		if (strings.length == 1) {
			return String.valueOf(strings[0]);
		}

		// String.valueOf and append(Object) both render null as "null".
		StringBuilder s = new StringBuilder(String.valueOf(strings[0]));
		for (int i = 1; i < strings.length; i++) {
			s.append(separator).append(strings[i]);
		}
		return s.toString();
	}

	/**
	 * Join strings.
	 */
	public static final <T> String join(String separator, UnaryFunction<T, String> func, T... strings) {
		if (strings.length == 0) {
			return "";
		}

		if (strings.length == 1) {
			return func.apply(strings[0]);
		}

		StringBuilder s = new StringBuilder(func.apply(strings[0]));
		for (int i = 1; i < strings.length; i++) {
			s.append(separator).append(func.apply(strings[i]));
		}
		return s.toString();
	}

	/**
	 * Join strings.
	 */
	public static final String join(String separator, Iterable<?> str) {
		StringBuilder s = new StringBuilder();
		for (Object st : str) {
			if (s.length() > 0) {
				s.append(separator);
			}
			s.append(st);
		}
		return s.toString();
	}

	/**
	 * Upper-case the first character and lower-case the rest.
	 */
	public static final String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return s;
		}

		if (s.length() <= 1) {
			return s.toUpperCase();
		}

		return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
	}

	/**
	 * Slice input String.
	 */
	public static List<String> slice(String str, int sliceLength) {
		// sliceLength must be at least 1, otherwise the pattern is an invalid range and
		// compilation throws. Example: ("abcde", 2) gives [ab, cd, e].
		Pattern p = Pattern.compile(".{1," + sliceLength + "}");
		Matcher m = p.matcher(str);
		List<String> result = new ArrayList<String>();
		while (m.find()) {
			result.add(m.group());
		}
		return result;
	}

	/**
	 * Repeat a string several times
	 */
	public static final String repeat(String str, int count) {
		return repeat(str, "", count);
	}

	/**
	 * Repeat a string several times, separated with a separator
	 */
	public static final String repeat(String str, String sep, int count) {
		if (count < 0) {
			throw new IllegalArgumentException("Count is negative: " + count);
		}
		if (str == null || str.length() == 0 || count == 0) {
			return "";
		}
		if (sep == null) {
			sep = "";
		}
		// Capacity is exact: count copies plus count - 1 separators.
		StringBuilder s = new StringBuilder(str.length() * count
				+ sep.length() * (count - 1));
		s.append(str);
		for (int i = 1; i < count; i++) {
			s.append(sep).append(str);
		}
		return s.toString();
	}

	/**
	 * Parse generic time duration into long
	 * 
	 * @deprecated Use ParseDuration.parseDuration(String)
	 */
	@Deprecated
	public static long parseDuration(String value) {
		return ParseDuration.parseDuration(value);
	}

	private static final char[] digits = "0123456789abcdef".toCharArray();

	/**
	 * Append a hexadecimal value into a StringBuilder.
	 */
	public static final void appendHex(StringBuilder s, long val) {
		// 16 chars hold every nibble of a 64-bit value. Digits are written from the end, and the
		// do/while still emits "0" for zero. The unsigned shift prints negatives as two's
		// complement, e.g. -1 gives 16 'f'.
		char[] buf = new char[16];
		int pos = buf.length - 1;
		do {
			buf[pos--] = digits[(int) (val & 0xF)];
			val >>>= 4;
		} while (val != 0);
		s.append(buf, pos + 1, buf.length - pos - 1);
	}

	/**
	 * Append a hexadecimal value into a StringBuilder.
	 */
	public static final void appendHex(StringBuilder s, int val) {
		boolean started = false;
		// Scans nibbles from the most significant one and skips leading zeros; i == 0 forces at
		// least one digit for zero.
		for (int i = 28; i >= 0; i -= 4) {
			int quad = (val >>> i) & 0xF;
			if (quad != 0 || i == 0 || started) {
				s.append(digits[quad]);
				started = true;
			}
		}
	}

	/**
	 * Convert a collection to a string - limiting the number of elements
	 */
	public static String ellipsis(int maxItems, Collection<?> coll) {
		return append(new StringBuilder(), maxItems, coll).toString();
	}

	/**
	 * Append a collection to a builder - limiting the number of elements
	 */
	public static StringBuilder append(StringBuilder b, int maxItems,
			Collection<?> coll) {
		b.append('[');
		int i = 0;
		for (Object o : coll) {
			if (i > 0) {
				b.append(", ");
			}
			// Example: maxItems 2 over five items gives "[a, b, ...3 more]". With maxItems 0, a
			// non-empty collection gives "[...N more]".
			if (i++ >= maxItems) {
				b.append("...").append(coll.size() - i + 1).append(" more");
				break;
			}
			b.append(o);
		}
		b.append(']');
		return b;
	}

}
