package com.dorsavia.timer.ll;

import com.dorsavia.util.SystemTimeProvider;
import com.dorsavia.util.TimeProvider;

/** Builds and starts an {@link LLTimer}. */
public class TimerBuilder
{
  private String name = "timer";
  private long precisionMillis = 10;
  private TimeProvider provider;

  public TimerBuilder name(String name)
  {
    this.name = name;
    return this;
  }

  public TimerBuilder precision(long millis)
  {
    this.precisionMillis = millis;
    return this;
  }

  public TimerBuilder provider(TimeProvider provider)
  {
    this.provider = provider;
    return this;
  }

  public LLTimer get()
  {
    LLTimerImpl timer = new LLTimerImpl(name, precisionMillis,
        provider != null ? provider : new SystemTimeProvider());
    timer.start();
    return timer;
  }
}
