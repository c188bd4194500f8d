package com.dorsavia.fmk2.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

/**
 * Every callback is optional. All of them do nothing by default except onError, which logs the
 * failure.
 */
public interface SubscriberBase 
{
  static Log _log = Logging.get(SubscriberBase.class);

  default void onCancelled(Subscription s)
  {
    // by default do nothing
  }

  default void onSubscribe(Subscription s)
  {
    // by default do nothing
  }
  
  default void onSuspended(Subscription s, String msg)
  {
    // by default do nothing
  }
  
  default void onReconnect(Subscription s)
  {
    // by default do nothing
  }

  default void onError(Subscription s, Object source, Throwable t)
  {
    _log.error(t, "Subscription %s failed: %s", this, t);
  }
}
