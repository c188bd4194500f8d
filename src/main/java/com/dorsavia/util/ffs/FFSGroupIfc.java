package com.dorsavia.util.ffs;

import java.io.Closeable;
import java.io.IOException;

/**
 * Interface for FFS group
 */
public interface FFSGroupIfc extends Closeable {

  /**
   * Creates a FFS in this group, for the specified relative path (which
   * will be located under the group root)
   *
   * @param relPath the path relative to the group root (elements of
   * this path are separated by "/")
   *
   * @return the newly created FFS
   */
  FFS createFFS( String relPath ) throws IOException;

  /**
   * Once this method is called, subsequent calls to "createFFS" throw
   * an exception, but "getFFS" calls can be made
   */
  void init() throws IOException;

  /**
   * @return the FFS in this group; if this group has not been
   * initialized, an exception is thrown
   */
  FFS[] getFFS();
  
}
