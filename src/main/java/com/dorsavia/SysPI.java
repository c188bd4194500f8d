/*
 * Declares the system property descriptors for logging, the ffs write buffer and journal, module
 * preloading, file names, monitoring and the shared JDK timer. Each descriptor is a constant
 * obtained from one shared loader, built over five XML resource paths, with its property name and
 * default. The plain string constants after LOGGING_IMPL and LOGGING_LEVEL list the values those
 * two properties are compared against. The shared timer purge period is declared again in TimerPI
 * as a PI with the same name and default "5s", so both must be kept in step.
 */
package com.dorsavia;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.PropertyInfoLoader;

public interface SysPI {

    /**
     * Must stay the first field. Interface constants initialize top to bottom, and every _L.get
     * below needs _L to exist already.
     */
    PropertyInfoLoader _L = new PropertyInfoLoader(SysPI.class,
                    "/icapi/logging_pty.xml",
                    "/icapi-ffs/sysprops.xml",
                    "/icapi/pty/pty_SysProps.xml",
                    "/icapi/queues/queue_pty.xml",
                    "/icapi-core/timer_pty.xml");

    /**
     * The LOGGING_IMPL_* strings that follow are the implementation names this property is matched
     * against.
     */
    PropertyInfo LOGGING_IMPL = _L.get("logging.impl", null);
    String LOGGING_IMPL_ = "";
    String LOGGING_IMPL_LOG4J = "log4j";
    String LOGGING_IMPL_ASYNC = "async";
    String LOGGING_IMPL_BINARY = "binary";
    String LOGGING_IMPL_BASIC = "basic";
    String LOGGING_IMPL_SILENT = "silent";


    /**
     * <p>
     * Log filtering level.
     * </p>
     * <p>
     * Supported values: DEBUG, INFO (default), WARN, ERROR, FATAL
     * </p>
     * <p>
     * Alias: logLevel
     * </p>
     */
    PropertyInfo LOGGING_LEVEL = _L.get("logging.level", "INFO").aliases("logLevel");
    String LOGGING_LEVEL_DEBUG = "DEBUG";
    String LOGGING_LEVEL_INFO = "INFO";
    String LOGGING_LEVEL_WARN = "WARN";
    String LOGGING_LEVEL_ERROR = "ERROR";
    String LOGGING_LEVEL_FATAL = "FATAL";

    PropertyInfo LOGGING_CONFIG_FILE = _L.get("logging.configFile", null);
    /**
     * Duration defaults in this group carry a unit suffix ("60s", "10s", "1s"), while the throttle
     * and max-warns defaults are bare numbers.
     */
    PropertyInfo LOGGING_CONFIG_FILE_WATCH_PERIOD = _L.get("logging.configFile.watchPeriod", "60s");
    PropertyInfo LOGGING_LOG4J_FORCE_ICAPI_APPENDER = _L.get("logging.log4j.forceIcapiAppender", null);
    PropertyInfo LOGGING_LOG4J_DEBUG_THROTTLE = _L.get("logging.log4j.debugThrottle", "10000");
    PropertyInfo LOGGING_MUTE_COOLING_DELAY = _L.get("logging.mute.coolingDelay", "10s");
    PropertyInfo LOGGING_MUTE_MIN_DELAY = _L.get("logging.mute.minDelay", "1s");
    PropertyInfo LOGGING_MUTE_MAX_WARNS = _L.get("logging.mute.maxWarns", "100");
    PropertyInfo LOGGING_MUTE_ENABLED = _L.get("logging.mute.enabled", "true");
    PropertyInfo LOGGING_BASE_DIR = _L.get("logging.baseDir", ".");
    PropertyInfo LOGGING_FILENAME = _L.get("logging.filename", null);
    PropertyInfo LOGGING_SUFFIX = _L.get("logging.suffix", ".log");
    PropertyInfo LOGGING_APPEND_DATE = _L.get("logging.appendDate", "true");
    PropertyInfo LOGGING_ROLL_SIZE = _L.get("logging.rollSize", "0");
    PropertyInfo LOGGING_MAX_FILES = _L.get("logging.maxFiles", "0");
    PropertyInfo LOGGING_ROLLING_ARCHIVE = _L.get("logging.rollingArchive", "false");
    PropertyInfo LOGGING_COMPRESS_WHEN_ROLLING = _L.get("logging.compressWhenRolling", null);


    /**
     * ffs.noFileLock: if set to true (default: false), does not use a file lock
     */
    PropertyInfo FFS_NO_FILE_LOCK = _L.get("ffs.noFileLock", "false");

    /**
     * SysProps.FFS_WB_MAXSIZE and FFS_WB_MAXTIME refer to these same objects, so renaming the
     * properties here changes the aliases too.
     */
    PropertyInfo FFS_WB_MAX_SIZE = _L.get("ffs.wb.maxSize", "1024");

    PropertyInfo FFS_WB_MAX_TIME = _L.get("ffs.wb.maxTime", "4ms");

    /**
     * Boolean. If on, asynchronous write I/Os are used.
     */
    PropertyInfo FFS_ASYNC_WRITE = _L.get("ffs.asyncWrite", "true");

    /**
     * The journal size default is a bare number, while the give-up threshold below uses a unit
     * suffix ("10MB").
     */
    PropertyInfo FFS_MAX_JOURNAL_SIZE = _L.get("ffs.maxJournalSize",
                    "900000");

    PropertyInfo FFS_MAX_JOURNAL_SIZE_BEFORE_GIVING_UP = _L.get(
                    "ffs.maxJournalSizeBeforeGivingUp", "10MB");
    /**
     * Modules to preload.
     */
    PropertyInfo PRELOAD_MODULES = _L.get("preloadModules", null);


    /**
     * If on, modules are preloaded automatically
     */
    PropertyInfo AUTO_PRELOAD_ENABLED = _L.get("autoPreloadEnabled", "true");

    /**
     * Private key file. Not set by default.
     */
    PropertyInfo PRIVATE_KEY_FILE = _L.get("privateKeyFile", null);

    /**
     * The Java escapes produce the characters / \ $ % : * ? ! | ' and ".
     */
    PropertyInfo FILES_FORBIDDEN_CHARS = _L.get("files.forbiddenChars", "/\\$%:*?!|\'\"");

    /**
     * The default is a fully qualified class name, so the value names a class to use.
     */
    PropertyInfo CPU_TOOL_IMPL = _L.get("cpuToolImpl", "com.dorsavia.util.cpu.DummyCPUTool");
    
    /**
     * SysProps.BLOCKINGQUEUE_IMPL still points here, so removing this constant breaks that alias.
     */
    @Deprecated
    PropertyInfo ICAPI_BLOCKING_QUEUE_IMPL = _L.get("icapi.blockingQueueImpl", null);

    PropertyInfo INCMAP_NO_FILE_LOCK = _L.get("incmap.noFileLock", "false");

    PropertyInfo MONITOR_OUTPUT_DIR = _L.get("monitorOutputDir", "monitoring_info");

    PropertyInfo MONITOR_OUTPUT_DIR_DELETE_FILES_AFTER = _L.get("monitorOutputDir.deleteFilesAfter", "10");

    PropertyInfo MONITOR_LATENCY_LOG_PERIOD = _L.get("monitorLatencyLogPeriod", "5m");

    /** If true, allows switching to disruptor mode */
    PropertyInfo ALLOW_DISRUPTOR = _L.get("allowDisruptor", "false");
    
    /** Purge period of shared JDK timer */
    PropertyInfo SHARED_JDK_TIMER_PURGE_PERIOD = _L.get("sharedJdkTimer.purgePeriod", "5s");



}
