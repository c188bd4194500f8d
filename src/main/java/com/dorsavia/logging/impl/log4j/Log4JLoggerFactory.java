/*
 * Hands out one cached Log per category name, each writing through a log4j Logger and then firing
 * a LogEventImpl to that Log's own subscribers through the factory. toLevel and toInt convert
 * levels between the two systems. The constructor only sets up log4j when the root has no
 * appenders: it sets the root level from CommonLogUtils.getSystemLogLevel and adds a console
 * appender, so an existing log4j configuration is kept.
 */
package com.dorsavia.logging.impl.log4j;

import com.dorsavia.event.EventListenerList;
import com.dorsavia.logging.AbstractLogger;
import com.dorsavia.logging.CommonLogUtils;
import com.dorsavia.logging.Levels;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.LogEventImpl;
import com.dorsavia.logging.LogListener;
import com.dorsavia.logging.LoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/** Loggers writing through log4j; when log4j has no configuration, the root gets a console appender. */
public class Log4JLoggerFactory extends LoggerFactory {
    private final Map<String, Log> cache = new ConcurrentHashMap<>();

    public Log4JLoggerFactory() {
        Logger root = Logger.getRootLogger();
        if (!root.getAllAppenders().hasMoreElements()) {
            root.setLevel(toLevel(CommonLogUtils.getSystemLogLevel()));
            root.addAppender(new ConsoleAppender(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5p [%t] %c{1} - %m%n")));
        }
    }

    /**
     * Checks thresholds from FATAL downward, so a value maps to the first Levels constant it does
     * not exceed; anything past Levels.DEBUG becomes TRACE.
     */
    public static Level toLevel(int level) {
        if (level <= Levels.FATAL) return Level.FATAL;
        if (level <= Levels.ERROR) return Level.ERROR;
        if (level <= Levels.WARN) return Level.WARN;
        if (level <= Levels.INFO) return Level.INFO;
        if (level <= Levels.DEBUG) return Level.DEBUG;
        return Level.TRACE;
    }

    static int toInt(Level level) {
        // TRACE and finer, ALL included, become Levels.TRACE; any other level is returned as
        // log4j's syslog equivalent.
        return level.toInt() <= Level.TRACE_INT ? Levels.TRACE : level.getSyslogEquivalent();
    }

    @Override
    public Log getLog(String name) {
        // computeIfAbsent creates at most one logger per name even under concurrent calls, so
        // listeners subscribed to it are kept for later getLog calls.
        return cache.computeIfAbsent(name, n -> new Log4JLogger(this, Logger.getLogger(n)));
    }

    @Override
    public boolean loggerExists(String name) {
        // Only counts names already requested through this factory, not loggers that log4j alone
        // knows.
        return cache.containsKey(name);
    }

    @Override
    public Log getSuffixed(String category, String suffix) {
        // ("net", "tcp") gives "net.tcp", which log4j treats as a child of "net".
        return getLog(category + '.' + suffix);
    }

    static class Log4JLogger extends AbstractLogger {
        /**
         * Passed to log4j as the wrapper class name, so caller location is taken from the frame
         * that called into AbstractLogger.
         */
        private static final String FQCN = AbstractLogger.class.getName();
        private final Log4JLoggerFactory factory;
        private final Logger logger;
        private final String shortCategory;
        private final EventListenerList<LogListener> listeners = new EventListenerList<>(LogListener.class);

        Log4JLogger(Log4JLoggerFactory factory, Logger logger) {
            super(logger.getName(), 0);
            this.factory = factory;
            this.logger = logger;
            // The text after the last dot; with no dot, lastIndexOf gives -1 and the whole name is
            // kept.
            this.shortCategory = category.substring(category.lastIndexOf('.') + 1);
        }

        @Override
        protected void writeMsg(int level, Object msg, Throwable t) {
            logger.log(FQCN, Log4JLoggerFactory.toLevel(level), msg, t);
            // Listeners are notified on the logging thread, after log4j has handled the message.
            factory.fire(listeners.getListenerList(), new LogEventImpl(this, level, System.currentTimeMillis(), msg, t, Thread.currentThread(), null));
        }

        @Override
        public boolean isLevelEnabled(int level) {
            return logger.isEnabledFor(Log4JLoggerFactory.toLevel(level));
        }

        @Override
        public int getLogLevel() {
            return toInt(logger.getEffectiveLevel());
        }

        @Override
        public void setLevel(int level) {
            // Sets only this logger's own level; getLogLevel reads the effective level, which may
            // come from a parent.
            logger.setLevel(Log4JLoggerFactory.toLevel(level));
        }

        @Override
        public String getShortCategory() {
            return shortCategory;
        }

        @Override
        public void subscribe(LogListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unsubscribe(LogListener listener) {
            listeners.remove(listener);
        }
    }
}
