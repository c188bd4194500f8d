/*
 * Contract for one value format: serialize writes a value to a stream, and deserialize reads one
 * back.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer<T> {
    void serialize(T obj, OutputStream out) throws IOException;
    T deserialize(InputStream in) throws IOException;
}
