/*
 * Streams JSON text into one StringBuilder while a stack tracks open containers. Start calls push
 * the element created by the current container, end calls write its closing bracket and pop, and
 * add calls go to the top element. The first start creates the root from the builder itself, and
 * nested elements are created by their parent on the same builder, so all text lands in one
 * buffer. The output is well formed only once every start has a matching end.
 */
package com.dorsavia.fmk2.util.json;

import java.util.Stack;

/**
 * Fast JSON generator without any additional information
 * such as encoding.
 */
@SuppressWarnings("ALL")
public class JSONBuilder implements JSONElement {

    /**
     * Package-visible so that elements append to it directly.
     */
    final StringBuilder b;
    private JSONElement root;
    private final Stack<JSONElement> stack = new Stack<JSONElement>();
    /**
     * Mirrors the top of the stack; null before the first start and after the root is ended.
     */
    private JSONElement cur;

    public JSONBuilder() {
        this(512);
    }

    public JSONBuilder(int capacity) {
        b = new StringBuilder(capacity);
    }

    @Override
    public JSONElement startArray() {
        // The root is created only once; later calls open a child inside the current element.
        if (root == null) {
            JSONElement element = push(new JSONArray(this));
            cur = element;
            root = element;
            return element;
        } else {
            return cur = push(cur.startArray());
        }
    }

    @Override
    public JSONElement startObject() {
        if (root == null) {
            JSONElement element = push(new JSONObject(this));
            cur = element;
            root = element;
            return element;
        } else {
            return cur = push(cur.startObject());
        }
    }

    private JSONElement push(JSONElement el) {
        return stack.push(el);
    }


    @Override
    public JSONElement endObject() {
        cur().endObject();
        return pop();
    }

    @Override
    public JSONElement endArray() {
        cur().endArray();
        return pop();
    }

    /**
     * When the last element is popped this returns the builder itself, so chained calls continue
     * on the builder.
     */
    private JSONElement pop() {
        stack.pop();
        if (stack.empty()) {
            cur = null;
            return this;
        }
        return cur = stack.peek();
    }

    @Override
    public JSONElement add(String name, String value) {
        return cur().add(name, value);
    }

    /**
     * Object version of {@link #add(String, String)}
     * supporting a limited set of {@link Integer}, {@link Double}, {@link Boolean}
     * and {@link String}.
     */
    public JSONElement add(String name, Object value) {
        // A null value is written as the literal null, unquoted.
        if (value == null) {
            return cur().add(name, (String) null);
        }
        if (value instanceof String) {
            return cur().add(name, (String) value);
        }
        if (value instanceof Integer) {
            return cur().add(name, (Integer) value);
        }
        if (value instanceof Double) {
            return cur().add(name, (Double) value);
        }
        if (value instanceof Boolean) {
            return cur().add(name, (Boolean) value);
        }
        // Fallback
        return cur().add(name, value.toString());
    }

    @Override
    public JSONElement add(String name, int value) {
        return cur().add(name, value);
    }

    /**
     * Guards named adds and ends before any start or after the root has been closed.
     */
    private JSONElement cur() {
        if (cur == null) {
            throw new RuntimeException("Must start an array or an object");
        }
        return cur;
    }

    @Override
    public JSONElement add(String value) {
        return cur().add(value);
    }

    @Override
    public JSONElement add(int value) {
        return cur().add(value);
    }

    @Override
    public String toString() {
        // Returns whatever has been written so far, even with elements still open.
        return b.toString();
    }

    @Override
    public JSONElement startObject(String name) {
        return cur = push(cur().startObject(name));
    }

    @Override
    public JSONElement startArray(String name) {
        return cur = push(cur().startArray(name));
    }

    @Override
    public JSONElement add(String name, boolean value) {
        return cur().add(name, value);
    }

    @Override
    public JSONElement add(String name, long value) {
        return cur().add(name, value);
    }

    @Override
    public JSONElement add(String name, double value) {
        return cur().add(name, value);
    }

    @Override
    public JSONElement add(boolean value) {
        return cur().add(value);
    }

    @Override
    public JSONElement add(long value) {
        return cur().add(value);
    }

    @Override
    public JSONElement add(double value) {
        return cur().add(value);
    }
}
