/*
 * Prints the JVM's current heap and non-heap memory usage, read from the platform MemoryMXBean, to
 * standard output.
 */
package com.dorsavia.psrv.agent;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;

public class Test {

    public static void main(String[] args) {
        MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
        System.out.println("heap:     " + mem.getHeapMemoryUsage());
        System.out.println("non heap: " + mem.getNonHeapMemoryUsage());
    }
}
