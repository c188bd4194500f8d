/*
 * Creates one shared timer lazily on the first call and returns that same instance afterwards,
 * with class-level synchronization guarding the creation.
 */
package com.dorsavia.ibus.util;

import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.TimerBuilder;

public class TimerUtil
   {
   /** Static timer. */
   private static LLTimer TIMER;

   @Deprecated
   public static synchronized LLTimer getStaticTimer()
      {
      if (TIMER==null) TIMER = new TimerBuilder().name("Timer-IBUS").precision(100).get();
      return TIMER;
      }
   }
