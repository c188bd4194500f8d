package com.dorsavia.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Utility methods for {@link Properties}. 
 *
 */
public class PropUtils {
	
	private static final Log log = Logging.deferred(PropUtils.class);
	/**
	 * Names are tested with matches(), so the whole name must fit: any run of word characters,
	 * '*', '.' or '-' followed by "passw…d", "passphrase" or "token". "db.password" is hidden, but
	 * "password.file" is not, because the name must end with one of these words.
	 */
	protected static final String PASSWORD_REGEX = "[\\w*.-]*(passw\\w*d|passphrase|token)";
	public static final Pattern PASSWD_PATTERN = Pattern.compile(PASSWORD_REGEX, Pattern.CASE_INSENSITIVE);

	/**
	 * Callers that iterate this list must hold its lock, as getAllPasswordRegex does; add and
	 * clear lock on their own.
	 */
	protected static final Collection<Pattern> ADDITIONAL_PASSWD_PATTERNS = Collections.synchronizedList(new ArrayList<>());
	
	static {
		// This is read once, when the class loads. An invalid pattern is logged and ignored, and
		// the class still loads.
		String regex = System.getProperty("hiddenPropertyPattern");
		if (regex != null) {
			addPasswordPattern(regex);
		}
	}

	/**
	 * Adds a regex pattern to the list of password properties
	 *
	 * @param regex The regex to add to the password patterns
	 * @return The pattern that was created (or null if a runtime exception occurred)
	 */
	public static Pattern addPasswordPattern(String regex) {
		// PatternSyntaxException, or an exception from a null regex, lands here. Nothing is added
		// and null is returned.
		try {
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			ADDITIONAL_PASSWD_PATTERNS.add(pattern);
			if (log.isDebugEnabled()) {
				log.debug("Registered additional password pattern: " + regex);
			}
			return pattern;
		} catch (Exception e) {
			log.error("Cannot register additional password pattern: " + regex, e);
			return null;
		}
	}

	public static void resetPasswordPattern() {
		ADDITIONAL_PASSWD_PATTERNS.clear();
	}

	protected static String[] getAllPasswordRegex() {
		String[] regex = null;
		synchronized (ADDITIONAL_PASSWD_PATTERNS) {
			// The size is read under the same lock as the loop, so the array length always matches
			// the number of patterns copied. The built-in pattern always comes first.
			regex = new String[ADDITIONAL_PASSWD_PATTERNS.size() + 1];
			regex[0] = PASSWORD_REGEX;
			int i = 1;
			for (Pattern pattern : ADDITIONAL_PASSWD_PATTERNS) {
				regex[i] = pattern.toString();
				i++;
			}
		}
		return regex == null ? new String[] { PASSWORD_REGEX } : regex;
	}

	private static boolean anyMatch(Stream<Pattern> patternStream, String str) {
		// This uses a whole-string match, not find(), so a pattern only has to describe the full
		// property name.
		return patternStream.anyMatch(pattern -> pattern.matcher(str).matches());
	}
	
	/**
	 * Filters out all properties that do not have the namespace in 
	 * parameter. The resulting properties have the namespace removed
	 * from their keys.
	 * 
	 * @param info Properties that contains props with a specific namespace
	 * @param namespace the namespace to filter
	 * @return a new properties which contains only props with this namespace
	 * @see #filterProps(Properties, String, boolean)
	 */
	 public static Properties filterNamespace(final Properties info, final String... namespace) {
		// The trailing dot keeps sibling names out. ("a", "b") gives "a.b.", which matches "a.b.x"
		// but not "a.bc".
		String prefix = StringUtils.join(".", namespace) + '.';
		return filterProps(info, prefix, true);
	 }
	 
	/**
	 * Filters out all properties that does not start with prefix.<br>
	 * The prefix is matched case-insensitively.
	 * 
	 * @param info
	 * @param prefix
	 * @param removePrefix If <tt>true</tt>, remove the prefix from the resulting properties. 
	 * @return a new properties which contains only props with this prefix
	 * @see PropUtils#filter(String, Properties, boolean) 
	 */
	 public static Properties filterProps(Properties info, String prefix, boolean removePrefix) {
		Properties res = new Properties();
		for (String key: filter(prefix, info, false)) {
			// The prefix is cut by length because it was matched ignoring case, so the key keeps
			// its own spelling after the prefix.
			String nkey = removePrefix ? key.substring(prefix.length()) : key;
			res.put(nkey, info.containsKey(key) ? info.get(key) : info.getProperty(key));
		}
		return res;
	}
	 
	/**
	 * Returns all properties in list that start with prefix.  
	 * 
	 * @param prefix
	 * @param info
	 * @param caseSensitive
	 * @return
	 */
	public static List<String> filter(String prefix, Properties info, boolean caseSensitive) {
		if (prefix == null) {
			throw new IllegalArgumentException("Prefix may not be null.");
		}
		ArrayList<String> res = new ArrayList<String>();
		Enumeration<?> e = info.propertyNames();
		while (e.hasMoreElements()) {
			Object n = e.nextElement();
			if (!(n instanceof String)) {
				continue;
			}
			if (caseSensitive) {
				if (((String)n).startsWith(prefix)) {
					res.add((String)n);
				}	
			} else {
				if (((String)n).toLowerCase().startsWith(prefix.toLowerCase())) {
					res.add((String)n);					
				}
			}
		}
		return res;
	}

	/**
	 * Merges default and initial properties and returns it. Values contained in
	 * the initial properties take precedence over values of the default 
	 * properties.
	 * 
	 * @param info Properties to merge with defaults
	 * @param defaults Default properties
	 * @return A <i>new</i> Properties object with default props and props 
	 * of info properties. 
	 */
	public static Properties merge(Properties info, Properties defaults) {
		Properties res = new Properties();
		// Info goes in first, so each default below only fills a key that info lacks.
		res.putAll(info);
		// now we put only non already set keys
		for (Object key: defaults.keySet()) {
			if (!res.containsKey(key)) {
				res.put(key, defaults.get(key));
			}
		}
		return res;
	}
	
	/**
	 * Safely hides password properties in the given string.<br>
	 * Safely means that the input string (normally the result of Properties.toString())
	 * is returned unmodified except for properties containing sensitive information. It assumes 
	 * that the string is formatted …key=value… 
	 * so that values of sensitive properties are hidden while all the rest of the string
	 * is kept untouched.
	 * 
	 * @param str The string to process
	 * @param sep Separator character
	 * @param end 
	 * @return the string with password properties hidden
	 */
	public static String hidePasswords(String str, String sep, String end) {
		String hidden = str;
		// hide all properties matching one of the password patterns
		for (String regex : getAllPasswordRegex()) {
			// Each pattern runs on the output of the previous one. A value already replaced by
			// <hidden> simply gets replaced again.
			hidden = hide(hidden, regex, sep, end);
		}
		return hidden;
	}

	protected static String hide(String str, String hiddenProps, String sep, String end) {
		// \S* capture all characters before ","  or " " etc. 1: "prop=" = group(1) 2: "value" 3 : "," = group "end"
		String regex = String.format("(%s)=%s", hiddenProps, getRegexPartAfterHiddenProps(sep, end));
		// Case insensitive because keys are sometimes PasswORD, etc.
		Pattern pat = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		// With end set, the named group "end" holds the separator, whatever groups hiddenProps
		// has. With ", " and "}", "{db.password=x1, user=u}" becomes
		// "{db.password=<hidden>, user=u}".
		return pat.matcher(str).replaceAll("$1=<hidden>" + (end == null ? "" : "${end}"));
	}

	/**
	 * Sep and end are pasted into a character class unescaped. Each character counts on its own,
	 * so they must read literally there.
	 */
	private static String getRegexPartAfterHiddenProps(String sep, String end) {
		Check.notNull("Separator character", sep);
		if (end != null) {
			// The reluctant value stops at the first separator or end character. That character is
			// captured so it can be written back.
			return String.format("(\\S*?)(?<end>[%s%s])", sep, end);
		} else {
			if (sep.equals(" ")) {
				// With no end character, the value runs to the next whitespace, or to the next
				// separator character. Nothing after it is consumed.
				return "(\\S*)";
			} else {
				return String.format("([^%s]*)", sep);					
			}
		}
	}

	/**
	 * Combine key/value pairs to create a {@link Properties} object.
	 * 
	 * @param props Property keys and values
	 * @return new Properties object
	 */
	public static Properties create(final Object...props) {
		return addProperties(new Properties(), props);
	}

	private static Properties addProperties(Properties info, Object... props) {
		// An odd count is rejected before any put, so info is not partly filled on that error.
		if ((props.length % 2) != 0) {
			throw new IllegalArgumentException("Invalid number of arguments: " + props.length);
		}
		for (int i = 0; i < props.length; i += 2) {
			Object key = props[i];
			Object val = props[i + 1];
			if (key == null) {
				throw new NullPointerException("Null key at position " + i);
			}
			// we only add non-null values.
			if (val != null) {
				// Both sides become Strings, so getProperty and propertyNames see every entry
				// added here.
				info.put(key.toString(), val.toString());
			}
		}
		return info;
	}


	/**
	 * Returns <tt>true</tt> if the name of the property matches the password pattern
	 * ("passw...d", "passphrase" or "token") or one of the additional password patterns.
	 * The check is <em>not</em> case-sensitive.
	 * 
	 * @param propertyName
	 * @return true if the property is considered as password.
	 */
	public static boolean isPassword(String propertyName) {
		if (PASSWD_PATTERN.matcher(propertyName).matches()) {
			return true;
		}
		synchronized (ADDITIONAL_PASSWD_PATTERNS) {
			return anyMatch(ADDITIONAL_PASSWD_PATTERNS.stream(), propertyName);
		}
	}
	
	/**
	 * This is the toString equivalent of {@link Properties} but it hides the values of 
	 * property whose name match one of the pattern of <tt>hiddenProps</tt> preventing 
	 * sensitive data to be logged. 
	 * 
	 * @param info Properties to print
	 * @param hiddenProps Regular expressions (case-insensitive) of the property names to hide.
	 * @return The String representation of the properties in info with some values replaced by &lt;hidden&gt;.
	 */
	public static String toString(Properties info, String... hiddenProps) {
		return toString(info, null, hiddenProps);
	}
	/**
	 * Prints a map.<br>
	 */
	@SuppressWarnings("rawtypes")
	public static String toString(Map info, String... hiddenProps) {
		return toString(info, null, hiddenProps);
	}
	
	protected static Comparator createComparator() {
		// Nulls sort first, so a TreeMap using this comparator accepts null keys. Objects that are
		// not both Comparable fall back to a string comparison.
		return new Comparator<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public int compare(Object o1, Object o2) {
				if (o1 == null) {
					if (o2 == null) {
						return 0;
					} else {
						// nulls are at top
						return -1;
					}
				}
				if (o2 == null) {
					return 1;
				}
				if ((o1 instanceof Comparable) && (o2 instanceof Comparable)) {
					Comparable c1 = (Comparable)o1;
					Comparable c2 = (Comparable)o2;
					return c1.compareTo(c2);
				}
				return CompareUtils.getStringComparator().compare(o1, o2);
			}
		};
	}

	protected static Map<String, String> defaultValuesMap(HasPropertyInfoIfc ptys) {
		Map<String, String> map = new TreeMap<String, String>(createComparator());
		if (ptys != null) {
			String[] ptyNames = ptys.getPropertyNames();
			if (ptyNames != null) {
				for (String pty: ptyNames) {
					String def = ptys.getDefaultValue(pty);
					if (def != null) {
						map.put(pty, def);
					}
				}
			}
		}
		return map;
	}

	/**
	 * <p>Append the map to the StringBuilder. 
	 * 
	 * @param map the map to serialize to the builder.
	 * @param hidden a pattern that match sensitive data.
	 * @param sb a StringBuilder
	 */
	protected static void appendMap(final Map<?, ?> map, HasPropertyInfoIfc ptys, Pattern hidden, StringBuilder sb) {
		appendMap(map, ptys, new Pattern[] {hidden}, sb);
	}

	/**
	 * Serializes a map to a String. Only direct self-references are detected, 
	 * so this method may fail if the map contains deeper cycles.<br>
	 * This methods exists because {@link Map#toString()} or {@link Properties#toString()}
	 * do not allow to hide sensitive data.  
	 * 
	 * @param map the map to serialize
	 * @param hidden regex patterns that match sensitive data.
	 * @param sb a StringBuilder
	 */
	protected static void appendMap(final Map<?, ?> map, HasPropertyInfoIfc ptys, Pattern[] hidden, StringBuilder sb) {
		// The copy gives a stable, sorted output order and tolerates null keys through the
		// comparator.
		Map<?, ?> sortedMap = new TreeMap<Object, Object>(createComparator()) {
			{
				putAll(map);
			}
		};
		sb.append('{');
		boolean first = true;
		Map<String, String> defaultValues = defaultValuesMap(ptys);
		for (Map.Entry<?,?> e: sortedMap.entrySet()) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");					
			}
			Object key = e.getKey();
			Object value = e.getValue();
			if (key != null) {
				// A key that is actually set drops out of the defaults, so " default{…}" lists
				// only defaults still in effect.
				defaultValues.remove(key);
			}
			sb.append(key == map ? "(this Map)" : String.valueOf(key)).append('=');
			// The key is checked before the value, so a self-referencing value under a sensitive
			// key still prints <hidden>. Keys that are not Strings are never hidden.
			if ((key instanceof String) && anyMatch(Stream.of(hidden), (String)key)) {
				sb.append("<hidden>");
				continue;
			}
			if (value == map) {
				sb.append("(this Map)");
				continue;
			}
			// Nested maps get no ptys, so only the top level shows defaults, while the hidden
			// patterns apply at every depth.
			appendObject(hidden, sb, value);
		}
		sb.append('}');
		appendDefault(hidden, sb, defaultValues);
		return;
	}

	protected static String toString(Map info, HasPropertyInfoIfc ptys, String... hiddenProps) {
		// An empty map prints "{}" without any defaults from ptys.
		if ((info == null) || (info.size() <= 0)) {
			return "{}";
		} 
		StringBuilder sb = new StringBuilder(info.size() * 32);
		// Each pattern is compiled once per call. An invalid regex throws here, before anything is
		// appended.
		Pattern[] patterns = Stream.of(hiddenProps).map(regex -> Pattern.compile(regex, Pattern.CASE_INSENSITIVE)).toArray(Pattern[]::new); 
		// Properties and Hashtable lock their own instance, so their writers cannot change info
		// while it is copied.
		synchronized (info) {
			appendMap(info, ptys, patterns, sb);
		}
		return sb.toString();
	}

	private static void appendDefault(Pattern[] hidden, StringBuilder sb, Map<String, String> defaultValues) {
		if (defaultValues.isEmpty()) {
			return;
		}
		sb.append(" default{");
		boolean first = true;
		for (Map.Entry<String, String> defaultValue : defaultValues.entrySet()) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			String key = defaultValue.getKey();
			sb.append(key).append('=');
			if (anyMatch(Stream.of(hidden), key)) {
				sb.append("<hidden>");
				continue;
			}
			sb.append(defaultValue.getValue());
		}
		sb.append("}");
	}

	private static void appendObject(Pattern[] hidden, StringBuilder sb, Object value) {
		if (value instanceof Map<?, ?>) {
			appendMap((Map<?, ?>) value, null, hidden, sb);
		} else if (value instanceof Iterable) {
			appendIterable(hidden, sb, (Iterable<?>) value);
		} else if (value instanceof Object[]) {
			appendIterable(hidden, sb, Arrays.asList((Object[])value));
		} else if (value instanceof int[]) {
			sb.append(Arrays.toString((int[])value));
		} else {
			sb.append(String.valueOf(value)); 
		}
	}

	private static void appendIterable(Pattern[] hidden, StringBuilder sb, Iterable<?> it) {
		sb.append('[');
		boolean first = true;
		for (Object item: it) {
			if (first) {
				first = false;
			} else {
				sb.append(", ");
			}
			// Only an iterable that contains itself directly is caught. Deeper cycles recurse.
			if (item == it) {
				sb.append("(this List)");
				continue;
			}
			appendObject(hidden, sb, item);
		}
		sb.append(']');
	}

	/**
	 * This is the toString equivalent of {@link Properties} but it hides the values of 
	 * password properties.
	 * 
	 * @param info Properties to print
	 * @return The String representation of the properties in info with password values replaced by &lt;hidden&gt;.
	 */
	public static String hidePasswords(final Properties info) {
		return toString(info, getAllPasswordRegex());
	}

	/**
	 * Hides passwords in the toString() format of a Map value.
	 */
	public static String hidePasswords(final Map info) {
		return toString(info, null, getAllPasswordRegex());
	}

	/**
	 * Safely hides sensitive data in a string formatted like the result of 
	 * {@link Properties#toString()} ("{key=value, key=value}").
	 *
	 * @param str String to process
	 * @return A new string where the values of password properties are replaced by &lt;hidden&gt;
	 */
	public static String hidePasswords(String str) {
		// Inside the character class, ", " means a value ends at a comma, a space or '}'.
		return hidePasswords(str, ", ", "}");
	}
}
