package com.dorsavia.logging;

/**
 * Shared PI constants. Each default is a string, parsed only by the getter that reads it.
 */
public interface LoggingPI {
    PI LOGGING_IMPL = new PI("logging.impl", null); //  classname of LoggerFact
    PI LOGGING_LEVEL = new PI("logging.level", "INFO"); //  default logging level
    PI LOGGING_CONFIG_FILE = new PI("logging.configFile", null); //  advanced: logging configuration file
    PI LOGGING_CONFIG_FILE_WATCH_PERIOD = new PI("logging.configFile.watchPeriod", "60s"); //  advanced: logging configuration file reload pollingPeriod
    /**
     * With a null default, getBoolean reads an unset property as false, so this stays off unless
     * set to "true" in any case.
     */
    PI LOGGING_LOG4J_FORCE_ICAPI_APPENDER = new PI("logging.log4j.forceIcapiAppender", null); // forces usage of Log4JToIcapiAppender when using async logging
    PI LOGGING_LOG4J_DEBUG_THROTTLE = new PI("logging.log4j.debugThrottle", "10000"); // throttle for LOG4J debug logging mode
    PI LOGGING_MUTE_COOLING_DELAY = new PI("logging.mute.coolingDelay", "10s"); // advanced: delay to forget category mutes items
    PI LOGGING_MUTE_MIN_DELAY = new PI("logging.mute.minDelay", "1s"); // advanced: min delay after which the same message is logged again
    PI LOGGING_MUTE_MAX_WARNS = new PI("logging.mute.maxWarns", "100"); // advanced: max warn logged per unique message pattern
    PI LOGGING_MUTE_ENABLED = new PI("logging.mute.enabled", "true"); // advanced: enable muting

    // async logging settings
    PI LOGGING_BASE_DIR = new PI("logging.baseDir", "."); // base dir for logging, default "."
    /**
     * getString returns null when this is unset, and getFile would then throw NullPointerException
     * from the File constructor.
     */
    PI LOGGING_FILENAME = new PI("logging.filename", null); // default null => append to System.out
    PI LOGGING_SUFFIX = new PI("logging.suffix", ".log"); // default ".log"
    PI LOGGING_APPEND_DATE = new PI("logging.appendDate", "true"); //append date before log.suffix)
    PI LOGGING_ROLL_SIZE = new PI("logging.rollSize", "0"); // roll file size, in bytes. 0 means off.
    PI LOGGING_MAX_FILES = new PI("logging.maxFiles", "0"); // max number of log files, in combination with the roll size
    PI LOGGING_ROLLING_ARCHIVE = new PI("logging.rollingArchive", "false"); //  if true, and rollFileSize>0, old log files are not deleted
    PI LOGGING_COMPRESS_WHEN_ROLLING = new PI("logging.compressWhenRolling", null); // compress log files when rolling


}
