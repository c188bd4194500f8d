/*
 * Factory for PropertyInfo definitions: each method creates a PropertyInfo with the given name and
 * a fixed PropertyType. type(String, Class) picks one of these methods based on a Java class. The
 * builder keeps no per-instance state, so one shared instance can define every property constant
 * of a class.
 */
package com.dorsavia.util;

import java.util.TimeZone;

/**
 * Helper class for defining lists of properties. Typically:
 * 
 * private static final PropertyInfoBuilder pib = new PropertyInfoBuilder();
 * public static final PropertyInfo PROPNAME =  pib.str("prop.name");
 * 
 * Abreviations:
 * pty -> property
 * pi -> PropertyInfo
 * pib -> PropertyInfoBuilder
 */
public class PropertyInfoBuilder {

    /**
     * bool passes this to choice, so boolean properties list exactly these two valid values.
     */
    private static final String[] TRUE_OR_FALSE = { "true", "false" };

    public PropertyInfo obj(String name) {
        // Every call creates a new PropertyInfo from its constructor, so setters chained on one
        // result do not reach definitions made by other calls.
        return new PropertyInfo(name).type(PropertyType.OBJECT);
    }

    public PropertyInfo str(String name) {
        return new PropertyInfo(name).type(PropertyType.STRING);
    }

    public PropertyInfo passwd(String name) {
        return new PropertyInfo(name).type(PropertyType.PASSWORD);
    }

    public PropertyInfo chr(String name) {
        return new PropertyInfo(name).type(PropertyType.CHARACTER);
    }

    /**
     * The default is stored as text: bool("x", true) gets the default "true" and the choices true
     * and false.
     */
    public PropertyInfo bool(String name, boolean def) {
        return new PropertyInfo(name).type(PropertyType.BOOLEAN).choice(TRUE_OR_FALSE).def(Boolean.toString(def));
    }

    /**
     * The default is false.
     */
    public PropertyInfo bool(String name) {
        return bool(name, false);
    }

    public PropertyInfo integer(String name) {
        return new PropertyInfo(name).type(PropertyType.INTEGER);
    }

    public PropertyInfo lng(String name) {
        return new PropertyInfo(name).type(PropertyType.LONG);
    }

    public PropertyInfo dbl(String name) {
        return new PropertyInfo(name).type(PropertyType.DOUBLE);
    }

    public PropertyInfo strlist(String name) {
        return new PropertyInfo(name).type(PropertyType.STRING_LIST);
    }

    public PropertyInfo intlist(final String name) {
        return new PropertyInfo(name).type(PropertyType.INTEGER_LIST);
    }

    public PropertyInfo dateTime(String name) {
        return new PropertyInfo(name).type(PropertyType.DATE_TIME);
    }

    public PropertyInfo time(String name) {
        return new PropertyInfo(name).type(PropertyType.TIME);
    }

    public PropertyInfo duration(String name) {
        return new PropertyInfo(name).type(PropertyType.DURATION);
    }

    public PropertyInfo durationList(String name) {
        return new PropertyInfo(name).type(PropertyType.DURATION_LIST);
    }

    public PropertyInfo ipAddr(String name) {
        return new PropertyInfo(name).type(PropertyType.IP_ADDRESS);
    }

    public PropertyInfo classn(String name) {
        return new PropertyInfo(name).type(PropertyType.CLASS_NAME);
    }

    public PropertyInfo classlist(String name) {
        return new PropertyInfo(name).type(PropertyType.CLASS_NAME_LIST);
    }

    public PropertyInfo path(String name) {
        return new PropertyInfo(name).type(PropertyType.PATH);
    }

    public PropertyInfo size(String name) {
        return new PropertyInfo(name).type(PropertyType.SIZE);
    }

    public PropertyInfo pattern(String name) {
        return new PropertyInfo(name).type(PropertyType.PATTERN);
    }

    public PropertyInfo tz(String name) {
        return new PropertyInfo(name).type(PropertyType.TIMEZONE);
    }

    /**
     * Primitive and boxed forms map to the same factory, and float and Float share DOUBLE with
     * double. TimeZone maps to TIMEZONE, and any class not listed, such as java.util.List or an
     * array type, becomes an OBJECT property.
     */
    public PropertyInfo type(String name, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return integer(name);
        } else if (type == long.class || type == Long.class) {
            return lng(name);
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return dbl(name);
        } else if (type == char.class || type == Character.class) {
            return chr(name);
        } else if (type == boolean.class || type == Boolean.class) {
            return bool(name);
        } else if (type == String.class) {
            return str(name);
        } else if (type == TimeZone.class) {
            return tz(name);
        } else {
            return obj(name);
        }
    }
}
