/*
 * Exposes JVM memory figures from Runtime as managed attributes, each as a whole number of
 * megabytes.
 */
package com.dorsavia.util.jmx;

import com.dorsavia.jmx.ManagedAttribute;

public class MemoryMonitor {
    public static final MemoryMonitor INSTANCE = new MemoryMonitor();

    private MemoryMonitor() {
    }

    private static final double MEGA = 1024 * 1024;

    /**
     * Computed once when the instance is created; the other getters read the runtime on every
     * call.
     */
    private final String max = mb(Runtime.getRuntime().maxMemory());

    private static final String mb(final long bytes) {
        // Divides as doubles, then rounds to the nearest megabyte: 1572864 bytes is 1.5 and prints
        // as 2MB.
        return Math.round(bytes / MEGA) + "MB";
    }

    @ManagedAttribute(description = "Maximum amount of memory that the JVM will attempt to use.")
    public String getMax() {
        return max;
    }

    @ManagedAttribute(description = "Total amount of memory currently allocated by the JVM.")
    public String getTotal() {
        return mb(Runtime.getRuntime().totalMemory());
    }

    @ManagedAttribute(description = "Amount of free memory in the JVM.")
    public String getFree() {
        return mb(Runtime.getRuntime().freeMemory());
    }

    @ManagedAttribute(description = "Amount of memory currently consumed within total memory allocated by the JVM.")
    public String getConsumed() {
        return mb(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

}
