/*
 * Handle for a running subscription; disposing it cancels it, and request and getSource have
 * fallback defaults, request only logging a warning.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Disposeable;

public interface Subscription extends Disposeable 
{
  static Log __log = Logging.get(Subscription.class);

  default void request(final long n)
  {
    __log.warn("request() not implemented in " + getClass().getName());
  }

  void cancel();

  @Override
  default void dispose()
  {
    cancel();
  }
  
  default Object getSource()
  {
    return null;
  }
}
