package com.dorsavia.util;

import com.dorsavia.Debug;

/**
 * Detects if third-party libraries are available.
 * 
 */
public class ThirdPartySupport {

  /**
   * Evaluated once at class initialization. Setting -Ddisable.disruptor=true or
   * -Ddisable.jctools=true forces false even when the class is present.
   */
  private static final boolean DISRUPTOR_AVAILABLE = checkClass("disruptor", "com.lmax.disruptor.dsl.Disruptor");
  private static final boolean JCTOOLS_AVAILABLE = checkClass("jctools", "org.jctools.queues.MpscArrayQueue");

  /**
   * Check the availability of a given class.
   * 
   * @param name
   *          the display name used by the disabling system property
   * @param className
   *          the class to load
   * @return TRUE if the given class is available
   */
  private static boolean checkClass(String name, String className) {
    if (Boolean.getBoolean("disable." + name)) {
      Debug.warn("Third-party tool disabled via system property: " + name);
      return false;
    }

    try {
      // Only a missing class yields false; other loading errors propagate.
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public static boolean isDisruptorAvailable() {
    return DISRUPTOR_AVAILABLE;
  }

  public static boolean isJcToolsAvailable() {
    return JCTOOLS_AVAILABLE;
  }
}
