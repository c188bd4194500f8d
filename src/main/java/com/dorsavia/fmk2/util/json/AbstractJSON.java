/*
 * Base for JSON containers that write text straight into the buffer of a shared JSONBuilder as
 * calls arrive, with no tree kept in memory. Subclasses override only the calls valid in their
 * context; every other call falls to the defaults here, which throw. comma and count place
 * separators, while escape makes strings safe inside quotes.
 */
package com.dorsavia.fmk2.util.json;

@SuppressWarnings("ALL")
class AbstractJSON implements JSONElement {
    /**
     * Shared by all nested containers; its b field is the single output buffer, so writes land in
     * call order.
     */
    protected final JSONBuilder b;
    /**
     * Number of items written so far in this container.
     */
    int count = 0;

    public AbstractJSON(JSONBuilder b) {
        this.b = b;
    }


    /**
     * Emits a separator before every item except the first, and returns the buffer for the item
     * itself.
     */
    StringBuilder comma() {
        if (count++ > 0) {
            b.b.append(',');
        }
        return b.b;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the added backslashes are not doubled
     * again: a"b\ becomes a\"b\\.
     */
    public String escape(String name) {
        return escapeControl(name.replace("\\", "\\\\").replace("\"", "\\\""));
    }

    private static String escapeControl(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Writes raw text with no separator and returns this for chaining; item adders call comma
     * first.
     */
    JSONElement append(String chars) {
        b.b.append(chars);
        return this;
    }

    JSONElement append(char c) {
        b.b.append(c);
        return this;
    }

    JSONElement append(int c) {
        b.b.append(c);
        return this;
    }

    /**
     * Default for every structural call: unless a subclass overrides it, the call is invalid here
     * and throws, e.g. add(name, value) on a JSONArray.
     */
    @Override
    public JSONElement startObject() {
        throw error();
    }

    private RuntimeException error() {
        return new RuntimeException("Invalid JSON");
    }

    @Override
    public JSONElement endObject() {
        throw error();
    }

    @Override
    public JSONElement add(String name, String value) {
        throw error();
    }

    @Override
    public JSONElement startArray() {
        throw error();
    }

    @Override
    public JSONElement endArray() {
        throw error();
    }

    @Override
    public JSONElement add(String name, int value) {
        throw error();
    }

    @Override
    public JSONElement add(String value) {
        throw error();
    }

    @Override
    public JSONElement add(int value) {
        throw error();
    }

    @Override
    public JSONElement startObject(String name) {
        throw error();
    }

    @Override
    public JSONElement startArray(String name) {
        throw error();
    }

    @Override
    public JSONElement add(String name, boolean value) {
        throw error();
    }

    @Override
    public JSONElement add(String name, long value) {
        throw error();
    }

    @Override
    public JSONElement add(String name, double value) {
        throw error();
    }

    @Override
    public JSONElement add(boolean value) {
        throw error();
    }

    @Override
    public JSONElement add(long value) {
        throw error();
    }

    @Override
    public JSONElement add(double value) {
        throw error();
    }

}
