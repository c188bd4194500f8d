/*
 * Reports the host platform as an os-arch string and gives the current JVM's process id.
 */
package com.dorsavia.agent.utils;

import com.dorsavia.util.SystemInfo;

import java.lang.management.ManagementFactory;

public class SysUtil {
  
  public static String getSystem() {
    SystemInfo s = new SystemInfo();
    return s.os().toLowerCase()
        .replaceAll(".*win.*", "windows")
        .replaceAll(".*mac.os.*", "macos")
        .replaceAll(".*linux.*", "linux")
        +"-"+s.arch().replace("amd64", "x64");
  }
  
  public static int getPid() {
    // Keeps the leading digits of the runtime name, so 12345@host gives 12345.
    return Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().replaceAll("(\\d+).*", "$1"));
  }
  

}
