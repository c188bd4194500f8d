/*
 * Declares the profiler configuration keys with their defaults, each read from a Properties object
 * through a PropertyInfo, plus the string values some keys accept. Profiler and
 * AsyncTimeInfoExporter read these keys, and Profiler compares the string constants when choosing
 * precision and logger type.
 */
package com.dorsavia.util.prof;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

public interface DPI {
    /**
     * Every PropertyInfo below is produced by this loader from a key and a default value.
     */
    static final PropertyInfoLoader _L = new PropertyInfoLoader(DPI.class, "/icapi/pty/pty_Profiler.xml");

    /**
     * timeInfo.capacity sets the initial timestamp capacity of each TimeInfo and can also be given
     * as maxTimestamp; computePeriod makes Profiler create a real TimeInfo only on every Nth
     * getInfo call, and 1 or less means every call.
     */
    public static final PropertyInfo
            INTERMEDIARY_TIMES = _L.get("intermediaryTimes", "true"),
            TIME_INFO_CAPACITY = _L.get("timeInfo.capacity", "20").aliases("maxTimestamp"),
            COMPUTE_PERIOD = _L.get("computePeriod", "1"),
            LOGGER = _L.get("logger", "PERF"),
            CONTEXT_FORMATTER = _L.get("contextFormatter", "toString");

    public static final String
            CONTEXT_FORMATTER_EMPTY = "empty",
            CONTEXT_FORMATTER_TO_STRING = "toString";

    public static final PropertyInfo
            PRECISION = _L.get("precision", "both");

    /**
     * Profiler.getPrecision matches these case-insensitively; "both", any unknown value and an
     * unset value all give MILLIS_MICROS.
     */
    public static final String
            PRECISION_MILLIS = "millis",
            PRECISION_MICROS = "micros",
            PRECISION_NANOS = "nanos",
            PRECISION_MICROFS = "microfs",
            /**
             * Default type
             */
            PRECISION_BOTH = "both";

    /**
     * Profiler compares "total" and "full" case-sensitively, treats a value containing a dot as a
     * logger class name, and first checks a per-category "detailLevel.<category>" key.
     */
    public static final PropertyInfo
            DETAIL_LEVEL = _L.get("detailLevel", "full");

    public static final String DETAIL_LEVEL_TOTAL = "total";

    public static final String DETAIL_LEVEL_FULL = "full";

    /**
     * processId is shifted into the top processIdBits bits of each generated id, e.g. id 5 with 6
     * bits becomes 5 << 57; handlers names "log", "client", "binlog", "influxdb" or class names;
     * async only matters when the first handler is added.
     */
    public static final PropertyInfo
            PROCESS_ID = _L.get("processId", "0"),
            PROCESS_ID_BITS = _L.get("processIdBits", "6"),
            /**
             * Handlers for this Profiler instance
             */
            HANDLERS = _L.get("handlers", null),
            /**
             * Profiler instance name
             */
            NAME = _L.get("name", null),
            /**
             * Use async TimeInfoExporter
             */
            ASYNC = _L.get("async", "true"),
            /**
             * Buffer size
             */
            TIME_INFO_BUFFER_SIZE = _L.get("timeInfoBufferSize", "65536"),
            /**
             * Rolling file size
             */
            BINLOG_FILE_SIZE = _L.get("binlog.fileSize", "10MB"),
            BINLOG_SAVE_DIR = _L.get("binlog.saveDir", ".");
}
