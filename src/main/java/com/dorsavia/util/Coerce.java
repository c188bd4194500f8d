/*
 * Converts a value to a requested class by testing the destination against a fixed set of types:
 * strings, numbers, dates, characters, booleans, enums and java.time values. When no branch
 * applies it throws IllegalArgumentException. Date text is read and written through the inherited
 * DateFormats constants: stringToDate picks a format by string length, and findDateFormat picks
 * one by which calendar fields are set. coerce2 wraps checked parse failures as runtime
 * exceptions, and coerce3 adds a typed result.
 */
package com.dorsavia.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Calendar;
import java.util.Date;

/**
 * Methods for coercing objects into different classes.
 */
@SuppressWarnings("rawtypes")
public final class Coerce implements DateFormats {

	private Coerce() {
	}

	/**
	 * Coerces an object to another class, wrapping any exception into a
	 * RuntimeException.
	 * 
	 * @return the object
	 * @throws RuntimeException
	 *             wrapping the original
	 */
	public static final Object coerce2(Object value, Class<?> source, Class<?> destination) {
		try {
			return coerce(value, source, destination);
		} catch (Exception e) {
			throw ExceptionUtils.asRuntime(e);
		}
	}

	/**
	 * Coerces an object to another class, wrapping any exception into a
	 * RuntimeException.
	 * 
	 * @return the object
	 * @throws RuntimeException
	 *             wrapping the original
	 */
	public static final Object coerce2(Object value, Class<?> destination) {
		try {
			return coerce(value, destination);
		} catch (Exception e) {
			throw ExceptionUtils.asRuntime(e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <D> D coerce3(Object value, Class<?> source, Class<D> destination) {
		Object result = coerce2(value, source, destination);
		// Class.cast rejects boxed values for a primitive class such as int.class, since
		// isInstance is false for them, so primitives use an unchecked cast instead.
		return destination.isPrimitive() ? (D) result : destination.cast(result);
	}

	@SuppressWarnings("unchecked")
	public static <D> D coerce3(Object value, Class<D> destination) {
		Object result = coerce2(value, destination);
		return destination.isPrimitive() ? (D) result : destination.cast(result);
	}

	@SuppressWarnings("unchecked")
	public static Object coerce(Object value, Class<?> destination) throws NumberFormatException, ParseException {
		if (value == null)
			return null;
		Class<?> cls;
		// Subclasses of Date are treated as Date so the identity checks on source in the
		// three-argument form match them.
		if (value instanceof Date) {
			cls = Date.class;
		} else {
			cls = value.getClass();
		}
		return coerce(value, cls, destination);
	}

	@SuppressWarnings({ "deprecation", "unchecked" })
	public static Object coerce(Object value, Class<?> source, Class<?> destination) throws ParseException,
			NumberFormatException {
		if (value == null)
			return null;

		// The literal string "null" is read as a null value whatever the destination.
		if ((source == null) || (("null".equals(value))))
			return null;
		// Values already of a compatible type come back as the same object, with no conversion.
		if ((source == destination) || (destination.isAssignableFrom(source))) {
			return value;
		}

		if (destination == String.class) {
			if (source == Date.class)
				return dateToString((Date) value);
			return value.toString();
		}

		if ((destination == Double.class) || (destination == Double.TYPE)) {
			if (Number.class.isAssignableFrom(source)) {
				return new Double(((Number) value).doubleValue());
			}
			if (source == String.class) {
				return new Double((String) value);
			}
		} else {
			if ((destination == Integer.class) || (destination == Integer.TYPE)) {
				if (Number.class.isAssignableFrom(source)) {
					// Number sources narrow by the usual Java rules, so 3.9 becomes 3 and an
					// out-of-range long wraps.
					return ((Number) value).intValue();
				}
				if (source == String.class) {
					// decode accepts a sign, 0x, # and leading-zero octal, so "0x1F" gives 31 and
					// "010" gives 8.
					return Integer.decode((String) value);
				}
			} else {
				if ((destination == Short.class) || (destination == Short.TYPE)) {
					if (Number.class.isAssignableFrom(source)) {
						return ((Number) value).shortValue();
					}
					if (source == String.class) {
						return Short.decode((String) value);
					}
				} else {
					if ((destination == Float.class) || (destination == Float.TYPE)) {
						if (Number.class.isAssignableFrom(source)) {
							return new Float(((Number) value).floatValue());
						}
						if (source == String.class) {
							return new Float((String) value);
						}
					} else {
						if ((destination == Long.class) || (destination == Long.TYPE)) {
							if (Number.class.isAssignableFrom(source)) {
								return ((Number) value).longValue();
							}
							if (source == String.class) {
								String val = (String) value;
								// Long.decode cannot read a 16-digit hex value whose top digit is
								// 8 or more because it exceeds Long.MAX_VALUE. The first digit is
								// therefore shifted into the top 4 bits and OR-ed with the other
								// 15, so "0xFFFFFFFFFFFFFFFF" yields -1.
								if (val.length() == 18 && val.startsWith("0x") && val.charAt(2) > '7') {
									long higherBits = Long.parseLong(val.substring(2, 3), 16);
									higherBits <<= 60;
									long lowerBits = Long.parseLong(val.substring(3), 16);
									return higherBits | lowerBits;

								}
								return Long.decode((String) value);
							}
						} else {
							if (destination == Date.class) {
								if (source == String.class) {
									return stringToDate((String) value);
								}
								if (source == Long.class) {
									return new Date(((Long) value).longValue());
								}
							} else {
								if ((destination == Character.class) || (destination == Character.TYPE)) {
									// Any source is accepted; only the first character of its text
									// is kept, and an empty string gives null.
									String s = value.toString();
									if (s.length() >= 1) {
										return Character.valueOf(s.charAt(0));
									}
									return null;
								}
								if ((destination == Boolean.class) || (destination == Boolean.TYPE)) {
									if (source == String.class) {
										String svalue = (String) value;
										// Only "true" and "y", in any case, give true; every other
										// string, including "yes" or "1", gives false.
										if ("true".equalsIgnoreCase(svalue) || "y".equalsIgnoreCase(svalue)) {
											return Boolean.TRUE;
										}
										return Boolean.FALSE;
									}
									if ((source == Character.class) || (source == Character.TYPE)) {
										char cvalue = ((Character) value).charValue();
										if ((cvalue == 'Y' || cvalue == 'y')) {
											return Boolean.TRUE;
										}
										return Boolean.FALSE;
									}
									if ((source == Boolean.class) || (source == Boolean.TYPE)) {
										return value;
									}
								} else {
									if (destination.isEnum()) {
										if (source == String.class) {
											return valueOfEnum(destination, (String) value);
										}
									} else if (destination == Byte.class || destination == Byte.TYPE) {
										if (source == String.class) {
											return Byte.decode((String) value);
										}
									} else if (LocalDate.class.isAssignableFrom(destination)) {
										if (source == String.class)
											return parseLocalDate((String) value);
										else if (source == Integer.class || source == Integer.TYPE) {
											return LocalDateTimeUtils.intToLocalDate((Integer) value);
										}
									} else if (LocalTime.class.isAssignableFrom(destination)) {
										if (source == String.class)
											return parseLocalTime((String) value);
										else if (source == Long.class || source == Long.TYPE) {
											return LocalDateTimeUtils.longToLocalTime((Long) value);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		throw new IllegalArgumentException("Cannot coerce " + value + " from class " + source.getName() + " into class "
				+ destination.getName());
	}

	/**
	 * Text containing '-' is parsed as ISO, e.g. 2007-03-17; anything else, such as 20070317, goes
	 * through Integer.parseInt to LocalDateTimeUtils.
	 */
	private static LocalDate parseLocalDate(String value) {
		return (value.indexOf('-') >= 0) ? LocalDate.parse(value) : LocalDateTimeUtils.intToLocalDate(Integer
				.parseInt(value));
	}

	private static LocalTime parseLocalTime(String value) {
		// "16:51:34"
		return (value.indexOf(':') >= 0) ? LocalTime.parse(value) : LocalDateTimeUtils.longToLocalTime(Long
				.parseLong(value));
	}

	public static final String dateToString(Date value) {
		return findDateFormat(value).format(value);
	}

	/**
	 * For a given date string, deduce date format and parses it into a date
	 * instance.
	 * 
	 * @param s
	 *            date string e.g. 2010/10/27 17:54:39.971
	 * @return Date instance
	 */
	public static Date stringToDate(String s) throws ParseException {

		// The format is chosen by length alone: "2007-03-17" has 10 characters and uses
		// YYYY_MM_DD. Lengths 8, 23 and 28 each hold two layouts, split by the presence of a
		// separator character. An empty string gives null, and unlisted lengths throw.
		switch (s.length()) {
		case 8: // 00:00:00
			if (s.indexOf(':') != -1) // is Time
				return TIME.parse(s);
			return YYYYMMDD.parse(s);

		case 28:
			if (s.indexOf(' ') != -1)
				return DEFAULT.parse(s);
			return TIMESTAMP_WITH_TZ.parse(s);
		case 29:
			return DEFAULT.parse(s);

		case 17: // 2010MMdd-00:00:00
			return YYYYMMDD_HHMMSS.parse(s);

		case 19: // DATETIME : 08/07/2007 00:00:00
			return DATETIME.parse(s);
		case 12: // 00:00:00.000
			return TIME_AND_MILLIS.parse(s);
		case 10: // 2007-03-17
			return YYYY_MM_DD.parse(s);
		case 6: // 200703
			return YYYYMM.parse(s);
		case 14: // 20070317125453
			return YYYYMMDDHHMMSS.parse(s);
		case 21:
			return TIMESTAMP.parse(s);

		case 0:
			return null;
		case 23: {
			if (s.indexOf('/') != -1)
				return TIMESTAMP_BIS.parse(s); // 11/16/2011 06:39:14.052
			else
				return TIMESTAMP_ISO8601.parse(s);
		}

		default:
			throw new IllegalArgumentException("Cannot coerce from String to Date: " + s);
		}
	}

	/**
	 * One shared Calendar serves every call, so findDateFormat locks on it while setting and
	 * reading its fields.
	 */
	private static Calendar CALENDAR = Calendar.getInstance();

	/**
	 * Picks a format from the fields that are set, in the default time zone. Any 1970 date is
	 * treated as a time, with millis if present. Other dates use TIMESTAMP if they have millis or
	 * a time of day, YYYYMMDD at midnight, and YYYYMM at midnight on the first of a month, so
	 * 2007-03-01 00:00 prints without a day.
	 */
	private static DateFormat findDateFormat(Date date) {
		synchronized (CALENDAR) {
			final Calendar calendar = CALENDAR;
			calendar.setTime(date);

			// dealing with a "time"
			if (calendar.get(Calendar.YEAR) == 1970) {
				if (calendar.get(Calendar.MILLISECOND) != 0) {
					return DateFormats.TIME_AND_MILLIS;
				}
				return DateFormats.TIME;
			}

			if (calendar.get(Calendar.MILLISECOND) != 0) {
				return DateFormats.TIMESTAMP;
			}

			if (calendar.get(Calendar.HOUR_OF_DAY) != 0 || calendar.get(Calendar.MINUTE) != 0
					|| calendar.get(Calendar.SECOND) != 0) {
				return calendar.get(Calendar.YEAR) == 1970 ? DateFormats.TIME : DateFormats.TIMESTAMP;
			}

			// dealing with a date
			if (calendar.get(Calendar.DAY_OF_MONTH) != 1)
				return DateFormats.YYYYMMDD;
			return DateFormats.YYYYMM;
		}
	}

	/**
	 * Enum.valueOf needs a class typed by its own enum, so the raw class is cast here; an unknown
	 * constant name throws IllegalArgumentException.
	 */
	@SuppressWarnings({ "unchecked" })
	private static <T extends Enum<T>> Object valueOfEnum(Class<?> enumType, String name) {
		return Enum.valueOf((Class<T>) enumType, name);
	}
}
