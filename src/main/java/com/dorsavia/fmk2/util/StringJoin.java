/*
 * Appends elements to a caller's StringBuilder separated by a delimiter and returns the same
 * builder so calls can chain. The String overloads delegate with an identity mapping; the others
 * each loop with a first flag so the delimiter goes only between elements, never before the first
 * or after the last. An empty input leaves the builder unchanged.
 */
package com.dorsavia.fmk2.util;

import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Joins elements with a delimiter into an existing {@link StringBuilder}.
 * @see String#join(CharSequence, Iterable) 
 */
public class StringJoin
{
  
  public static StringBuilder join(StringBuilder builder, Iterable<String> elements, final String delimiter)
  {
    join(builder, elements, delimiter, t -> t);
    return builder;
  }
  
  public static StringBuilder join(StringBuilder builder, String[] elements, final String delimiter)
  {
    join(builder, elements, delimiter, t -> t);
    return builder;
  }
  
  /**
   * Longs are appended directly without boxing; e.g. {1, 2, 3} with ", " appends "1, 2, 3".
   */
  public static StringBuilder join(StringBuilder builder, long[] elements, final String delimiter)
  {
    boolean first = true;
    for(final long e: elements)
    {
      if(first)
        first = false;
      else
        builder.append(delimiter);
      builder.append(e);
    }
    return builder;
  }
  
  public static <T> StringBuilder join(StringBuilder builder, Iterable<T> elements, final String delimiter, Function<T, String> mappingFunction)
  {
    boolean first = true;
    for(final T e: elements)
    {
      if(first)
        first = false;
      else
        builder.append(delimiter);
      // A null mapping result is appended as the text "null" by StringBuilder.
      builder.append(mappingFunction.apply(e));
    }
    return builder;
  }
  
  public static <T> StringBuilder join(StringBuilder builder, T[] elements, final String delimiter, Function<T, String> mappingFunction)
  {
    boolean first = true;
    for(final T e: elements)
    {
      if(first)
        first = false;
      else
        builder.append(delimiter);
      builder.append(mappingFunction.apply(e));
    }
    return builder;
  }
  
  /**
   * The appender writes each element straight into the builder instead of returning a String; the
   * delimiter is handled here, so the appender writes only the element.
   */
  public static <T> StringBuilder join(StringBuilder builder, Iterable<T> elements, final String delimiter, BiConsumer<StringBuilder, T> appender)
  {
    boolean first = true;
    for(final T e: elements)
    {
      if(first)
        first = false;
      else
        builder.append(delimiter);
      appender.accept(builder, e);
    }
    return builder;
  }
  
  public static <T> StringBuilder join(
      StringBuilder builder, T[] elements, final String delimiter, 
      BiConsumer<StringBuilder, T> appender)
  {
    boolean first = true;
    for(final T e: elements)
    {
      if(first)
        first = false;
      else
        builder.append(delimiter);
      appender.accept(builder, e);
    }
    return builder;
  }
}
