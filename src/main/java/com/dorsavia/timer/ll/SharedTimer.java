package com.dorsavia.timer.ll;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.SharedTimeProvider;
import com.dorsavia.util.TimeProvider;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;

/**
 * Shared timer instance. This class will obtain or create a timer with a given
 * name, precision and application context.
 */
public class SharedTimer
{
  private static final Log log = Logging.get(SharedTimer.class);

  /**
   * Returns an instance of a shared time with the given name.
   *
   * @deprecated Use {@link #get(AppContext, String, long)}.
   */
  @Deprecated
  public static LLTimer getInstance(String name)
  {
    // 100 ms precision, the same as getDefault.
    return get(AppContextUtils.getCurrentContext(true), name, 100);
  }

  /**
   * Returns a shared timer instance with the given precision and name.
   * It will be created on a best effort basis, which means that the timer
   * could be shared by other services depending on location of {@link #get(AppContext, String, long)}
   * invocation.
   *
   * @param name Timer name.
   * @param precisionMillis Millisecond precision.
   * @param ctx The application context.
   */
  public static LLTimer get(final AppContext ctx, final String name, final long precisionMillis)
  {
    return get(ctx, name, precisionMillis, SharedTimeProvider.get(ctx));
  }

  /**
   * Returns a shared timer instance with the given precision, name and time provider.
   * It will be created on a best effort basis, which means that the timer
   * could be shared by other services depending on location of {@link #get(AppContext, String, long)}
   * invocation.
   *
   * @param name Timer name.
   * @param precisionMillis Millisecond precision.
   * @param ctx The application context.
   * @param timeProvider Time provider.
   */
  public static LLTimer get(AppContext ctx, final String name, final long precisionMillis,
      final TimeProvider timeProvider)
  {
    // The provider's identity hash, not equals, separates timers on different providers. Name and
    // precision must also match for a timer to be shared.
    String key = name + "-" + precisionMillis + "-" +
      System.identityHashCode(timeProvider);

    LLTimer timer;
    // Holding the context lock makes lookup and registration one step for callers using the same
    // context.
    synchronized (ctx)
    {
      try
      {
        timer = ctx.getService(LLTimer.class, key);
      } catch (Exception e)
      {
        // A failed lookup is treated as absent, so a new timer is created and registered.
        timer = null;
      }
      if (timer == null)
      {
        timer = new TimerBuilder().name(name).precision(precisionMillis).
            provider(timeProvider).get();
        // Logged once from the timer thread when the timer is created.
        timer.scheduleIn(new Runnable() {
          @Override
          public void run()
          {
            log.info("%s: this timer uses precision %s ms with provider %s",
                name, precisionMillis, timeProvider);
          }
        }, 0);

        ctx.registerService(LLTimer.class, timer, key);
      }
      return timer;
    }
  }

  /**
   * Return a default shared instance of the timer.
   */
  public static LLTimer getDefault(AppContext appCtx) 
  {
    return get(appCtx, "DEFAULT", 100);
  }
}
