/*
 * Log4j appender feeding the async logging output: append only wraps each event with the calling
 * thread and queues it, and the queued task formats it through the factory's ConsolePrinter into
 * that printer's own buffer, giving the same columns and destination. install swaps the root
 * logger's appenders for this one and repeats that on each configuration change.
 */
package com.dorsavia.logging.impl.async;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.Levels;
import com.dorsavia.logging.Logging;
import com.dorsavia.logging.impl.common.LoggingConfiguration;
import com.dorsavia.logging.impl.log4j.Log4JLoggerFactory;
import com.dorsavia.util.BytesBuilder;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * forward Log4j to AsyncLogger
 */
public class Log4JToIcapiAppender extends AppenderSkeleton {
    private final IEventQueue queue;
    private final ConsolePrinter printer;
    private final BytesBuilder b;

    public Log4JToIcapiAppender() {
        this((AsyncLoggerFactory) Logging.getFactory());
    }

    public Log4JToIcapiAppender(AsyncLoggerFactory factory) {
        queue = factory.getQueue();
        // The shown AsyncLoggerFactory constructors build a ConsolePrinter, so the cast holds
        // there.
        printer = (ConsolePrinter) factory.getPrinter();
        b = printer.getBytesBuilder();
    }

    public static void install(AsyncLoggerFactory factory) {
        LoggingConfiguration conf = factory.getLoggingConfiguration();
        //reinstall on each configuration change
        conf.watch(() -> install0(factory, conf));
        install0(factory, conf);
    }

    private static void install0(AsyncLoggerFactory factory, LoggingConfiguration conf) {
        // if no appender is set yet, update root level from the configuration
        Logger rootLogger = Logger.getRootLogger();
        // True only while the root has no appender, as on first install; afterwards it holds this
        // appender, so reinstalls keep the root level.
        if (!rootLogger.getAllAppenders().hasMoreElements()) {
            int defaultLevel = conf.getLoggerLevel(null);
            rootLogger.setLevel(Log4JLoggerFactory.toLevel(defaultLevel));
        }
        //Because we don't know which log4j configuration is setup we unregister all and install own appender
        rootLogger.removeAllAppenders();
        rootLogger.addAppender(new Log4JToIcapiAppender(factory));
    }

    @Override protected void append(LoggingEvent e) {
        queue.execute(new Log4JEvent(e));
    }

    @Override public void close() {
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }

    public class Log4JEvent implements Runnable {
        private final Thread thread;
        private LoggingEvent event;

        public Log4JEvent(LoggingEvent event) {
            this.event = event;
            this.thread = Thread.currentThread();
        }

        @Override public void run() {
            // b is the printer's buffer, also used by ConsolePrinter.doLog, so it is cleared first
            // and this task must not overlap other printer calls.
            b.reset();
            int level = event.getLevel().getSyslogEquivalent();
            if (event.getLevel().toInt() == Level.TRACE_INT) {
                // map log4j TRACE to level 8
                level = Levels.TRACE;
            }
            // Syslog numbers fall as severity rises, so anything at or below ERROR counts as an
            // error.
            if (level <= Levels.ERROR)
                Logging.incrementErrorCount();
            else if (level <= Levels.WARN)
                Logging.incrementWarnCount();
            // Same order as ConsolePrinter.doLog, since each step jumps to a fixed column when its
            // value repeats.
            printer.appendDate(event.getTimeStamp());
            printer.appendLevel(level);
            printer.appendThread(thread);
            String name = event.getLoggerName();
            printer.appendCategory(name.substring(name.lastIndexOf('.') + 1));
            b.append(event.getMessage());
            b.newLine();
            append(b, event.getThrowableStrRep());
            printer.flush();
        }

        private void append(BytesBuilder b, String[] throwable) {
            if (throwable != null) {
                Logging.incrementStackTraceCount();
                for (String s : throwable) {
                    b.append(s).newLine();
                }
            }
        }

    }

}
