/*
 * Writes a JSON object into the shared builder buffer. Every member goes through prepare, which
 * writes comma()'s output and then the escaped, quoted name and a colon before the value. Nested
 * objects and arrays must be named.
 */
package com.dorsavia.fmk2.util.json;

@SuppressWarnings("ALL")
public class JSONObject extends AbstractJSON {

    public JSONObject(JSONBuilder c) {
        super(c);
        append('{');
    }

    /**
     * An object member needs a name, so only startObject(String) is allowed here.
     */
    @Override
    public JSONElement startObject() {
        throw new IllegalArgumentException("Cannot start object in object");
    }

    @Override
    public JSONElement startObject(String name) {
        prepare(name);
        return new JSONObject(b);
    }

    @Override
    public JSONElement startArray(String name) {
        prepare(name);
        return new JSONArray(b);
    }

    @Override
    public JSONElement endObject() {
        return append('}');
    }

    @Override
    public JSONElement add(String name, String value) {
        // A null string becomes the unquoted literal, for example "x":null, rather than being
        // escaped.
        if (value != null) {
            prepare(name).append('"').
                    append(escape(value)).
                    append('"');
        } else {
            prepare(name).append("null");
        }
        return this;
    }

    @Override
    public JSONElement add(String name, boolean value) {
        prepare(name).append(value);
        return this;
    }

    @Override
    public JSONElement add(String name, double value) {
        prepare(name).append(value);
        return this;
    }

    @Override
    public JSONElement add(String name, int value) {
        prepare(name).append(value);
        return this;
    }

    @Override
    public JSONElement add(String name, long value) {
        prepare(name).append(value);
        return this;
    }

    /**
     * For name "id" this appends "id": after whatever comma() writes, and returns the
     * StringBuilder so the value follows directly.
     */
    private StringBuilder prepare(String name) {
        return comma().
                append('"').
                append(escape(name)).
                append('"').
                append(':');
    }

}
