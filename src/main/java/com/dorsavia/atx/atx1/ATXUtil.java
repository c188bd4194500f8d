package com.dorsavia.atx.atx1;

import java.util.ArrayList;

/**
 * General utility methods regarding ATX
 * 
 */
public class ATXUtil {
	/**
	 * parseAttributes states: between pairs, in a key, in a bare value, in a quoted value.
	 */
	private final static int OUT = 0, KEY = 1, VAL = 2, QUOTED_VAL = 3;

	/**
	 * Returns the indentation level of a line.
	 * 
	 * @param line
	 * @return the level, or -1 if it is an empty line or comment or it doesn't
	 *         exist
	 */
	public final static int level(String line) {
		// Levels count characters, not tab stops: two spaces are level 2, one tab is level 1.
		int len = line.length();
		if (len == 0)
			return -1;

		char c = line.charAt(0);
		if (c == '#')
			return -1;
		if (c != ' ' && c != '\t')
			return 0;
		int level = 0;

		while (++level < len && line.charAt(level) == c)
			;

		// A line of only indentation counts as blank.
		if (level == len)
			return -1;

		switch (line.charAt(level)) {
		case ' ':
		case '\t':
            // A run of one kind followed by the other is blank if only whitespace remains.
            // Otherwise it fails, e.g. tab, space, x.
            if(line.trim().length() == 0) return -1;
            throw new IllegalArgumentException("Mixed spaces and tabs.");
		case '#':
			return -1;
		default:
			return level;
		}
	}

	/**
	 * Converts root level attribute line to a string array.
	 * 
	 * @param attr
	 * @param off
	 * @return the array of attributes
	 */
	public final static String[] parseAttributes(String attr, int off) {
		// The result alternates names and values, which AttributesImpl reads in pairs.
		int state = OUT, len = attr.length(), startKey = -1, startValue = -1;
		java.util.List<String> form = new ArrayList<String>();
		char c;
        for (int i = off; i <= len; i++) {
            // A virtual space at i == len ends the last bare value or rejects a key with no '='.
            c = i == len ? ' ' : attr.charAt(i);

			if (c == '\\') {
				// A backslash skips the next character, so escaped spaces and quotes don't end a
				// value. replaceAll unescapes them later.
				i++;
			} else if (c == '\'') {
				switch (state) {
				case VAL:
					// a quote right after '=' opens a quoted value
					if (startValue == i) {
						state = QUOTED_VAL;
					}
					// A quote later inside a bare value stays literal.
					break;
				case QUOTED_VAL:
					form.add(attr.substring(startValue + 1, i).replaceAll(
									"\\\\(.)", "$1"));
					// After a closing quote the next non-space character starts a new key.
					state = OUT;
					break;
				default:
					throw new IllegalArgumentException(
							"Quotes must be around values. "
									+ "Location=" + form + " line=" + attr);
				}

			} else if (c == ' ') {
				switch (state) {
				case KEY:
					throw new IllegalArgumentException(
							"Attribute name must be followed by '='. "
									+ "Location=" + form + " line=" + attr);
				case VAL:
					form.add(attr.substring(startValue, i).replaceAll(
                            "\\\\(.)", "$1"));
					state = OUT;
					break;
				}
			} else {
				switch (state) {
				case OUT:
					startKey = i;
					state = KEY;
					break;
				case KEY:
					if (c == '=') {
						form.add(attr.substring(startKey, i).replaceAll(
								"\\\\(.)", "$1"));
						state = VAL;
						startValue = i + 1;
					}
					break;
				}
			}
		}
		if (state == QUOTED_VAL)
			throw new IllegalArgumentException(
					"Quoted value must end with a quote. "
							+ "Location=" + form + " line=" + attr);
        return form.toArray(new String[0]);
	}

	/**
	 * Escape attribute values.
	 * 
	 * @param value
	 * @return the escaped string
	 */
	public static String escapeValue(Object value) {
		// Backslashes are escaped first so the escapes added after them aren't doubled: it's
		// becomes it\'s.
		return String.valueOf(value).replace("\\", "\\\\").replace(" ", "\\ ")
				.replace("'", "\\'");
	}
}
