package com.dorsavia.io.custom;

import com.dorsavia.io.BASerializer;
import com.dorsavia.io.Serializer;

/**
 * A serializer that works both on streams and on byte arrays.
 *
 * @param <T> Type for which this is a serializer
 */
public interface CustomSerializer<T> extends BASerializer<T>, Serializer<T> {

}
