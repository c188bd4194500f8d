/*
 * Writes a JSON array into the shared builder buffer. Each value is written after comma(), and
 * endArray writes the closing bracket.
 */
package com.dorsavia.fmk2.util.json;

@SuppressWarnings("ALL")
public class JSONArray extends AbstractJSON {

    /**
     * Construction itself writes '[', so creating the element opens it in the output.
     */
    public JSONArray(JSONBuilder c) {
        super(c);
        c.b.append('[');
    }

    @Override
    public JSONElement startObject() {
        comma();
        return new JSONObject(b);
    }

    @Override
    public JSONElement startArray() {
        // Separator only; the nested array writes its own '['.
        comma();
        return new JSONArray(b);
    }

    @Override
    public JSONElement add(int value) {
        comma();
        return append(value);
    }

    @Override
    public JSONElement add(String value) {
        comma();
        // The string is escaped and quoted; a null value is not special-cased here.
        b.b.append('"').append(escape(value)).append('"');
        return this;
    }

    @Override
    public JSONElement add(boolean value) {
        comma().append(value);
        return this;
    }

    @Override
    public JSONElement add(long value) {
        comma().append(value);
        return this;
    }

    @Override
    public JSONElement add(double value) {
        comma().append(value);
        return this;
    }

    @Override
    public JSONElement endArray() {
        return append(']');
    }

}
