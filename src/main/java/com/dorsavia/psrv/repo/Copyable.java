/*
 * Gives implementers a copy() whose default throws IllegalStateException, naming the object as not
 * editable.
 */
package com.dorsavia.psrv.repo;

public interface Copyable<T> {
    default T copy() {
        throw new IllegalStateException("Not editable: " + this);
    }
}
