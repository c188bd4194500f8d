package com.dorsavia.util;

/**
 * An interface that represents a map that maps values to integer values.
 * 
 * 
 * @param <T> the type of values contained
 */
public interface MapToInt<T> {
    /**
     * Sets the integer value for the given item.
     * @param item the item to set the new value for
     * @param value the new value
     * @return the old value
     */
    public int put(T item, int value);
    /**
     * Gets the integer value for the given item.
     * @param item the item to get the value for
     * @return the value in the map
     */
    public int get(T item);
    /**
     * Returns the size of the map.
     * @return the number of different values
     */
    public int size();
}
