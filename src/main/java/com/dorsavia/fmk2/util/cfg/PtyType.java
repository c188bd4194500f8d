/*
 * Enumerates the data types a property can declare; PtyBuilder.get uses them to choose its typed
 * builder.
 */
package com.dorsavia.fmk2.util.cfg;

/**
 * Property data types
 */
public enum PtyType {
    STRING, COLOR, FILE, INT, LONG, DOUBLE, BOOL, SIZE, ENUM, PATH,
    LIST, INT_LIST, DURATION, PASSWORD, DATE, TIME, TIMESTAMP, TIMEZONE,
    TEXT, CHAR
}
