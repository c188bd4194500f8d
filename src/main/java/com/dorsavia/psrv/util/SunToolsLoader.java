package com.dorsavia.psrv.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

/**
 * Makes sure the JDK attach API, which the local agent uses to monitor its processes, is available.
 * Since Java 9 it is the jdk.attach module of the JDK: nothing is loaded, only checked.
 */
public class SunToolsLoader {
  private static final Log log = Logging.get(SunToolsLoader.class);

  public static boolean init() {
    try {
      Class.forName("com.sun.tools.attach.VirtualMachine");
      return true;
    } catch (ClassNotFoundException | LinkageError e) {
      log.warn("The JDK attach API (module jdk.attach) is missing: the local agent cannot monitor its processes. Run the server on a JDK.");
      return false;
    }
  }
}
