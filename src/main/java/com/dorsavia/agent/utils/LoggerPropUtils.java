/*
 * Turns a map of logging properties into -D JVM arguments, placed after fixed flags for the base
 * directory, the file name and rolling archives.
 */
package com.dorsavia.agent.utils;

import com.dorsavia.SysPI;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LoggerPropUtils {

  public static List<String> toLoggingJvmArgs(Map<?, ?> loggingProps, Object baseDir, Object filename){
    // A null or empty map yields no arguments at all, not even the three fixed ones.
    if(loggingProps == null || loggingProps.isEmpty()) {
      return Collections.emptyList();
    }
    var jvmArgs = new ArrayList<String>();
    jvmArgs.add(toSysProp(SysPI.LOGGING_BASE_DIR, baseDir));
    jvmArgs.add(toSysProp(SysPI.LOGGING_FILENAME, filename));
    jvmArgs.add(toSysProp(SysPI.LOGGING_ROLLING_ARCHIVE, true));
    loggingProps.forEach((k,v) -> jvmArgs.add(toSysProp(k,v)));
    return jvmArgs;
  }

  private static String toSysProp(Object name, Object value){
    return "-D" + name+"=" + value;
  }
  
}
