/*
 * Builds readable labels for indicator values and joined strings, and maps a scope path to the
 * tree path of its extendedStatus node. The label switch takes the same indicator names the
 * aggregator handles. The path mapping yields the package/summary and package/process shapes the
 * aggregator reads when rolling statuses up.
 */
package com.dorsavia.psrv.mon;

import com.dorsavia.psrv.sched.ScheduleCompliance;
import com.dorsavia.util.TimeHelper;

import java.util.Arrays;

public class MonUtils {

    //Human readable description of an indicator value for the given process
    public static String meta(String processName, String subConnectionName, TreeIndicatorValueWrapper wrapper) throws UnsupportedMonitoringIndicator {
        // The memory and CPU names have an empty branch, so they reach the throw after the switch
        // and fail like unknown names. Example: processName "p1", name "main", value true gives
        // "p1[failover,main=true]".
        switch (wrapper.name) {
            case "scheduleCompliance" -> {
                return (processName + "[scheduleCompliance=" + ScheduleCompliance.from(wrapper.value) + "]");
            }

            //general indicator
            case "uptime" -> {
                // Casts to Long, so an uptime held as another Number type throws
                // ClassCastException.
                return (processName + "[uptime=" + TimeHelper.SECONDS.humanize(((Long) wrapper.value).longValue()) + "]");
            }
            case "main", "takenOver", "hasConflicts" -> {
                return (processName + "[failover," + wrapper.name + "=" + wrapper.value + "]");
            }
            case "connected" -> {
                return (processName + "[failover,connected to peer=" + wrapper.value + "]");
            }

            //Subconnections indicators
            case "status", "hasError" -> {
                // Only these two indicators use subConnectionName; the other branches ignore it.
                return (processName + "[subConnection=" + subConnectionName + "," + wrapper.name + "=" + wrapper.value + "]");
            }

            //general indicator
            case "percentMaxHeap" -> {
                return (processName + "[percentMaxHeap=" + wrapper.value + "]");
            }
            case "usedMemory", "usedHeap", "initHeap", "maxHeap", "percentCpuLoad", "percentInitHeap" -> {
            }
            default -> {
                throw new UnsupportedMonitoringIndicator(wrapper.name + " is not supported");
            }
        }
        throw new UnsupportedMonitoringIndicator(wrapper.name + " is not supported");
    }

    /**
     * For example, "p1" with OFF gives "p1[OFF]".
     */
    public static String meta(String processName, ExtendedStatus.ExtStatus ext) {
        return processName + "[" + ext.name() + "]";
    }

    public static String concatMessages(Iterable<String> list) {
        return String.join(",", list);
    }

    public static String concatPath(String... paths) {
        return String.join(".", paths);
    }

    /**
     * Is current path pointing to the platform ?
     */
    private static boolean isRootSummaryPath(String... path) {
        // An empty path counts as the platform, the same as ["summary"].
        if (path.length == 0) return true;
        return path.length == 1 && "summary".equals(path[0]);
    }

    /**
     * Is current path pointing to a package ?
     */
    private static boolean isPackagePath(String... path) {
        // A single empty segment is neither root nor package, and with length 1 it is not a
        // process either, so toExtendedStatusPath throws for it.
        return path.length == 1 && !path[0].isEmpty() && !"summary".equals(path[0]);
    }

    /**
     * Is current path pointing to a process ?
     */
    private static boolean isProcessPath(String... path) {
        return path.length == 2;
    }

    /**
     * Example: ["pkgA","proc1"] maps to ["pkgA","proc1","extendedStatus"], and ["pkgA"] maps to
     * ["pkgA","summary","extendedStatus"]; paths of three or more segments throw.
     */
    public static String[] toExtendedStatusPath(String... path) {
        if (isRootSummaryPath(path)) {
            return new String[]{
                    "summary",
                    "extendedStatus"
            };
        } else if (isPackagePath(path)) {
            return new String[]{
                    path[0],
                    "summary",
                    "extendedStatus"
            };
        } else if (isProcessPath(path)) {
            return new String[]{
                    path[0],
                    path[1],
                    "extendedStatus"
            };
        }
        throw new IllegalArgumentException("Unexpected scope/path: " + Arrays.toString(path));
    }
}
