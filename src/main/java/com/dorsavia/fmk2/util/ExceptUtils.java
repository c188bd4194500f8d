package com.dorsavia.fmk2.util;

import java.lang.reflect.InvocationTargetException;

/* ********** methods to enforce throwing of checked exceptions ***************/
@SuppressWarnings("unchecked")
public final class ExceptUtils {

  private ExceptUtils() { }

  public static RuntimeException asRuntime(Throwable t) {
    // Unwraps one level so a reflective call reports the exception of the invoked method.
    if (t instanceof InvocationTargetException) {
      t = t.getCause();
    }
    if (t instanceof RuntimeException)
      return (RuntimeException) t;
    else
      return new RuntimeException(t);
  }

  public static void throwAsUnchecked(Throwable e) {
    if (PromiseImpl.DEBUG_PROMISES)
      e.printStackTrace();
    doThrow0(e);
  }

  // these following methods can be used to sign a block doesn't return without continuing to compile!
  public static RuntimeException rethrow(Throwable e) {
    throwAsUnchecked(e);
    return new RuntimeException(); // will never be executed
  }
  /**
   * E is erased, so the cast is unchecked and any Throwable, checked ones included, leaves
   * undeclared.
   */
  private static <E extends Throwable> void doThrow0(Throwable e) throws E {
    throw (E) e;
  }

}
