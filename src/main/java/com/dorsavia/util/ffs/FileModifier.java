package com.dorsavia.util.ffs;

import java.io.Closeable;
import java.io.IOException;

/**
 * Remote file modification API
 */

public interface FileModifier extends Closeable {

  /**
   * Appends content to file
   *
   * @param buf bytes to append
   *
   * @throws IOException if an I/O error has occurred
   */
  void append( byte[] buf ) throws IOException;
  
  /**
   * Appends content to file
   *
   * @param buf bytes to append
   * @param off offset in buffer
   * @param len number of bytes to write
   *
   * @throws IOException if an I/O error has occurred
   */
  void append( byte[] buf, int off, int len ) throws IOException;
  
  /**
   * Overwrites content in file
   *
   * @param pos position in file
   * @param buf bytes to overwrite
   * @param off offset in buffer
   * @param len number of bytes to write
   *
   * @throws IOException if an I/O error has occurred
   */
  void overwrite( long pos, byte[] buf, int off, int len ) throws IOException;
  
};
