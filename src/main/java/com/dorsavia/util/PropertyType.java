/*
 * Lists the kinds of value a property can hold and maps a type name to one of them, ignoring case
 * and returning UNKNOWN for null or unknown names.
 */
package com.dorsavia.util;

public enum PropertyType {
    UNKNOWN, OBJECT,STRING,PASSWORD,CHARACTER,BOOLEAN,INTEGER,LONG,DOUBLE,STRING_LIST,INTEGER_LIST,DATE_TIME,TIME,DURATION,DURATION_LIST, IP_ADDRESS, CLASS_NAME, CLASS_NAME_LIST, PATH, SIZE, PATTERN, TIMEZONE;
    
    private final boolean isList;
    
    private PropertyType() {
        // Only names ending in _LIST count as lists: STRING_LIST does, STRING does not.
        isList = name().endsWith("_LIST");
    }
    public final boolean isList() { return isList; }
    
    public static PropertyType resolve(String type) {
        if (type == null) return UNKNOWN;
        // "FILE" is accepted as an alias of PATH
        if (type.equalsIgnoreCase("FILE")) return PATH;
        try {
            return valueOf(type.toUpperCase());
        } catch (IllegalArgumentException ex) {
            return UNKNOWN;
        }
    }
}
