package com.dorsavia.util;

/** Stateless, read-only interface
 *
 */
public interface HasThreads {
  public Thread[] getThreads();
}
