/*
 * Reads the configured log level through AbstractLogger.toLevel, and appends a local time stamp in
 * the pattern -yyyyMMdd-HHmm-ss to a name.
 */
package com.dorsavia.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CommonLogUtils {
    public static int getSystemLogLevel(){
        return AbstractLogger.toLevel(LoggingPI.LOGGING_LEVEL.getString());
    }

    public static String appendDate(String str) {
     return str + new SimpleDateFormat("-yyyyMMdd-HHmm-ss").format(new Date());
    }
}
