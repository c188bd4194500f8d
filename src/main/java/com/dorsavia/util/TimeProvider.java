/*
 * Defines a replaceable clock. Implementations supply the millisecond and nanosecond readings and
 * the nanosecond sleep, and the default methods build calendars, zoned date-times and sleeps in
 * other units from them.
 */
package com.dorsavia.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public interface TimeProvider {

  long currentTimeMillis();

  default Calendar getCalendar(TimeZone tz) {
    Calendar cal = Calendar.getInstance(tz);
    cal.setTimeInMillis(currentTimeMillis());
    return cal;
  }

  default void sleep(long timeMillis) throws InterruptedException {
    sleepNanos(timeMillis * 1_000_000);
  }

  default void sleep(long duration, TimeUnit unit) throws InterruptedException {
    // TimeUnit.convert saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing, so
    // very long durations still reach sleepNanos as extreme values.
    long timeNanos = TimeUnit.NANOSECONDS.convert(duration, unit);
    sleepNanos(timeNanos);
  }

  default ZonedDateTime getZonedDateTime() {
    return getZonedDateTime(ZoneId.systemDefault());
  }

  default ZonedDateTime getZonedDateTime(ZoneId zoneId) {
    // Adding currentTimeNanos to the epoch means this treats that value as nanoseconds since 1970,
    // not as the arbitrary origin of nanoTime.
    return ZonedDateTime.ofInstant(Instant.EPOCH, zoneId).plusNanos(currentTimeNanos());
  }

  long currentTimeNanos();

  void sleepNanos(long nanos) throws InterruptedException;

  long nanoTime();
}
