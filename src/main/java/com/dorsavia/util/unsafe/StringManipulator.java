/*
 * Base for the string-access strategies. `UnsafeTool` picks one implementation at startup to match
 * the private field layout of the running JDK's `String` and `StringBuilder` classes.
 */
package com.dorsavia.util.unsafe;

abstract class StringManipulator {

    /**
     * Offset of the `value` field declared in `StringBuilder`'s superclass, shared by every
     * layout. `getField` yields -1 if it is absent.
     */
    protected static final long stringBuilder_value = UnsafeTool.getField(StringBuilder.class.getSuperclass(), "value");

    abstract String newString(char []chars);
    abstract void getAsciiBytes(String s, byte[] buf, int offset);

    abstract int getOffset(String s);

    abstract char []getChars(String s);

    abstract int encodeString(String s, byte []dst, int pos);
    abstract int encodeStringBuilder(StringBuilder s, byte []dst, int pos);
}
