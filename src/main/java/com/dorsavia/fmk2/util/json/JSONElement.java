package com.dorsavia.fmk2.util.json;

/**
 * A JSON API for creating JSON documents at an element level.
 */
public interface JSONElement {

    /**
     * Start a new object element with a yet unnamed object.
     *
     * @return the newly created object.
     */
    JSONElement startObject();

    /**
     * Add a new, named object. Only valid if this element is an object.
     *
     * @param name the name.
     * @return the newly created object.
     */
    JSONElement startObject(String name);

    /**
     * End this element. Only valid if this element is an object.
     */
    JSONElement endObject();

    /**
     * Add a new unnamed array. Only valid if this element is an array.
     *
     * @return the newly created array.
     */
    JSONElement startArray();

    /**
     * Add a new, named array. Only valid if this element is an object.
     *
     * @param name the name.
     * @return the newly created array.
     */
    JSONElement startArray(String name);

    /**
     * End this element. Only valid if this element is an array.
     */
    JSONElement endArray();

    /**
     * Add a string pair. Only valid if this element is an object.
     * @param name the name of the added element.
     * @param value the value.
     */
    JSONElement add(String name, String value);

    /**
     * Add a boolean pair. Only valid if this element is an object.
     * @param name the name of the added element.
     * @param value the value.
     */
    JSONElement add(String name, boolean value);

    /**
     * Add an integer pair. Only valid if this element is an object.
     * @param name the name of the added element.
     * @param value the value.
     */
    JSONElement add(String name, int value);

    /**
     * Add an long pair. Only valid if this element is an object.
     * @param name the name of the added element.
     * @param value the value.
     */
    JSONElement add(String name, long value);

    /**
     * Add a double pair. Only valid if this element is an object.
     * @param name the name of the added element.
     * @param value the value.
     */
    JSONElement add(String name, double value);

    /**
     * Add a string primitive. Only valid if this element is an array.
     * @param value the value.
     */
    JSONElement add(String value);

    /**
     * Add a boolean primitive. Only valid if this element is an array.
     * @param value the value.
     */
    JSONElement add(boolean value);

    /**
     * Add an integer primitive. Only valid if this element is an array.
     * @param value the value.
     */
    JSONElement add(int value);

    /**
     * Add an long primitive. Only valid if this element is an array.
     * @param value the value.
     */
    JSONElement add(long value);

    /**
     * Add a double primitive. Only valid if this element is an array.
     * @param value the value.
     */
    JSONElement add(double value);

}
