/*
 * Compares two collections matched through lookup functions and sorts the items into added,
 * updated and removed lists, which Delta holds.
 */
package com.dorsavia.psrv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.BiPredicate;
import java.util.function.Function;

public class PatchUtil
{
   public static class Delta<T>
   {
      public final Collection<T> added, updated, removed;

      public Delta (Collection<T> added, Collection<T> updated, Collection<T> removed)
      {
         this.added = added;
         this.updated = updated;
         this.removed = removed;
      }
   }

   /**
    * For each before item, afterGet finds its counterpart: none means removed, and a counterpart
    * rejected by comparator(after, before) is recorded as updated, using the after item. Each
    * after item with no counterpart from beforeGet is added. E.g. before {a1, b1} and after {b2,
    * c1}, with b1 and b2 unequal, give added c1, updated b2 and removed a1.
    */
   public static <T> Delta<T> diff (Collection<T> before, Collection<T> after,
         Function<T, T> beforeGet, Function<T, T> afterGet, BiPredicate<T, T> comparator)
   {
      ArrayList<T> added = new ArrayList<>(), updated = new ArrayList<>(), removed = new ArrayList<>();
      for (T b : before)
      {
         T a = afterGet.apply(b);
         if (a == null)
            removed.add(b);
         else if (! comparator.test(a, b))
            updated.add(a);
      }
      for (T a : after)
      {
         T b = beforeGet.apply(a);
         if (b == null)
            added.add(a);
      }
      return new Delta<>(added, updated, removed);
   }

}
