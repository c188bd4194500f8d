/*
 * Contract for reading and writing one value at a byte-array position.
 */
package com.dorsavia.io;

public interface BASerializer<T> {
    T read(byte[] buffer, int []pos);
    int write(byte[] buf, int pos, T obj);
}
