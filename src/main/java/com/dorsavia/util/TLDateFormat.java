/*
 * Makes a SimpleDateFormat usable from many threads by keeping a private template and giving each
 * thread its own clone through a ThreadLocal. Every setter first checks the frozen flag, then
 * changes the template and replaces the ThreadLocal, so each thread clones the new settings on its
 * next call. Formatting, parsing and the pattern and time zone getters all go through the calling
 * thread's clone.
 */
package com.dorsavia.util;

import java.text.DateFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread-safe DateFormat that wraps SimpleDateFormat.
 * 
 */
public class TLDateFormat extends SimpleDateFormat implements Cloneable {
  /**
   * This is a clone of the format passed in, so later changes to the caller's object do not reach
   * it.
   */
  private final SimpleDateFormat template;
  /**
   * Volatile so that a setter's replacement is seen by other threads; clones held by the old
   * ThreadLocal are no longer used.
   */
  private volatile ThreadLocal<SimpleDateFormat> local;
  /**
   * Once set by freeze it is never cleared; clone and timezone return unfrozen copies.
   */
  private boolean frozen;

  public TLDateFormat(final SimpleDateFormat format) {
    template = (SimpleDateFormat) format.clone();
    local = wrap();
  }

  private ThreadLocal<SimpleDateFormat> wrap() {
    return wrap(template);
  }

  public TLDateFormat(String pattern) {
    this(new SimpleDateFormat(pattern));
  }

  public TLDateFormat(String pattern, TimeZone zone) {
    this(new SimpleDateFormat(pattern));
    // Runs after construction, while not yet frozen, and rebuilds the ThreadLocal from the updated
    // template.
    setTimeZone(zone);
  }

  public TLDateFormat(String pattern, String timeZone) {
    this(new SimpleDateFormat(pattern));
    setTimeZone(TimeZone.getTimeZone(timeZone));
  }

  public TLDateFormat(String pattern, Locale locale) {
    this(new SimpleDateFormat(pattern, locale));
  }

  /**
   * Each thread's first get clones the format captured here, so no two threads share one
   * SimpleDateFormat.
   */
  private ThreadLocal<SimpleDateFormat> wrap(final SimpleDateFormat format) {
    return new ThreadLocal<SimpleDateFormat>() {
      @Override
      protected SimpleDateFormat initialValue() {
        return (SimpleDateFormat) format.clone();
      }
    };
  }

  public TLDateFormat freeze() {
    frozen = true;
    return this;
  }

  @Override
  public void setTimeZone(TimeZone zone) {
    checkNotFrozen();
    template.setTimeZone(zone);
    local = wrap();
  }

  public TLDateFormat timezone(TimeZone zone) {
    // Leaves this instance untouched, so it works even when frozen, and returns an unfrozen copy
    // with the new zone.
    TLDateFormat format = new TLDateFormat((SimpleDateFormat) template.clone());
    format.setTimeZone(zone);
    return format;
  }

  @Override
  public void setCalendar(Calendar newCalendar) {
    checkNotFrozen();
    template.setCalendar(newCalendar);
    local = wrap();
  }

  private void checkNotFrozen() {
    if (frozen)
      throw new IllegalStateException("Frozen");
  }

  @Override
  public void set2DigitYearStart(Date startDate) {
    checkNotFrozen();
    template.set2DigitYearStart(startDate);
    local = wrap();
  }

  @Override
  public void setDateFormatSymbols(DateFormatSymbols newFormatSymbols) {
    checkNotFrozen();
    template.setDateFormatSymbols(newFormatSymbols);
    local = wrap();
  }

  @Override
  public void setLenient(boolean lenient) {
    checkNotFrozen();
    template.setLenient(lenient);
    local = wrap();

  }

  @Override
  public void setNumberFormat(NumberFormat newNumberFormat) {
    checkNotFrozen();
    template.setNumberFormat(newNumberFormat);
    local = wrap();
  }

  @Override
  public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
    return local.get().format(date, toAppendTo, fieldPosition);
  }

  @Override
  public Date parse(String source, ParsePosition pos) {
    return local.get().parse(source, pos);
  }

  @Override
  public String toPattern() {
    return local.get().toPattern();
  }

  @Override
  public String toLocalizedPattern() {
    return local.get().toLocalizedPattern();
  }

  @Override
  public String toString() {
    return toPattern();
  }

  @Override
  public TimeZone getTimeZone() {
    return local.get().getTimeZone();
  }

  /**
   * Append a formatted representation of a timestamp to a buffer.
   */
  public StringBuilder append(StringBuilder s, long timestamp) {
    return s.append(format(timestamp));
  }

  /**
   * Format the given timestamp.
   */
  public String format(long timestamp) {
    // Wraps the millisecond timestamp in a Date and formats it with the calling thread's clone.
    return local.get().format(new Date(timestamp));
  }

  @Override
  public TLDateFormat clone() {
    return new TLDateFormat((SimpleDateFormat) template.clone());
  }
}
