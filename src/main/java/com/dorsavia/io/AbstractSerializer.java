/*
 * Frames each object with one leading version byte: 0 for null, otherwise serialVersion followed
 * by the subclass's encoding. On reading, a different version byte fails before doDeserialize
 * runs.
 */
package com.dorsavia.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;

public abstract class AbstractSerializer<T> implements Serializer<T> {

  protected final int serialVersion;

  public AbstractSerializer(int serialVersion) {
    // 0 is reserved for null, so versions start at 1.
    if (serialVersion < 1 || serialVersion > 254) {
      throw new IllegalArgumentException("serialVersion should be between 1 and 254");
    } else {
      this.serialVersion = serialVersion;
    }
  }

  @Override
  public final void serialize(final T obj, final OutputStream out) throws IOException {
    if (obj != null) {
      // Version byte + serialized data
      out.write(serialVersion);
      doSerialize(obj, out);
    } else {
      // Just the nil 0 for version
      out.write(0);
    }
  }

  @Override
  public final T deserialize(final InputStream in) throws IOException {
    final int ver = in.read();
    // read returns -1 at end of stream, so an empty stream gives EOFException rather than a null
    // object.
    if (ver == -1) {
      throw new EOFException();
    } else if (ver == 0) {
      // Nil serialized
      return null;
    } else if ((ver & 0xFF) != serialVersion) {
      // For example, serialVersion 3 reading a stream whose first byte is 2 throws here.
      throw new StreamCorruptedException("Serializer version mismatch: " + (ver & 0xFF) + " != " + serialVersion);
    } else {
      return doDeserialize(in);
    }
  }

  protected abstract void doSerialize(final T obj, final OutputStream out) throws IOException;

  protected abstract T doDeserialize(final InputStream in) throws IOException;

}
