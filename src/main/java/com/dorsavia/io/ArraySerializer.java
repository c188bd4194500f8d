/*
 * Encodes an array as an int count written by IO.writeInt, followed by each element through the
 * component serializer, with a count of -1 standing for a null array.
 */
package com.dorsavia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;

public class ArraySerializer<T> implements Serializer<T[]> {

  private final Serializer<T> ser;
  /**
   * Runtime element class used to build the result array, since a generic array cannot be created
   * from T alone.
   */
  private final Class<? extends T> cls;

  public ArraySerializer(Serializer<T> ser, Class<? extends T> cls) {
    if (ser == null || cls == null) {
      throw new NullPointerException();
    }
    this.ser = ser;
    this.cls = cls;
  }

  @Override
  public void serialize(T[] arr, OutputStream out) throws IOException {
    serializeArray(arr, out, ser);
  }

  public static final <T> void serializeArray(T[] arr, OutputStream out, Serializer<T> ser) throws IOException {
    if (arr == null) {
      IO.writeInt(out, -1);
    } else {
      IO.writeInt(out, arr.length);
      for (int i = 0; i < arr.length; i++) {
        // Null elements are passed on to the component serializer, which must encode them itself.
        ser.serialize(arr[i], out);
      }
    }
  }

  @Override
  public T[] deserialize(InputStream in) throws IOException {
    return deserializeArray(in, ser, cls);
  }

  public static final <T> T[] deserializeArray(InputStream in, Serializer<T> ser, Class<? extends T> cls) throws IOException {
    int len = IO.readInt(in);
    // -1 is the only negative count allowed and 0 gives an empty array; a count of 2 reads exactly
    // two elements.
    if (len < -1) {
      throw new StreamCorruptedException("Negative array length!");
    } else if (len == -1) {
      return null;
    } else {
      @SuppressWarnings("unchecked")
      T[] arr = (T[]) Array.newInstance(cls, len);
      for (int i = 0; i < arr.length; i++) {
        arr[i] = ser.deserialize(in);
      }
      return arr;
    }
  }

  public Serializer<T> getComponentSerializer() {
    return ser;
  }

}
