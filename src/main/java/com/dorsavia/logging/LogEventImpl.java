/*
 * Holds the values of one log call as given to the constructor. Category and short category are
 * not stored; they are read from the logger on each call.
 */
package com.dorsavia.logging;

public class LogEventImpl implements LogEvent {

    protected final int level;

    protected final Object msg;

    protected final Throwable throwable;

    protected final Log logger;

    protected final Thread thread;

    protected final String threadName;

    private final long timestamp;

    public LogEventImpl(Log logger, int level, long timestamp, Object msg, Throwable t, Thread thread, String threadName) {
        this.logger = logger;
        this.level = level;
        this.timestamp = timestamp;
        this.msg = msg;
        this.throwable = t;
        this.thread = thread;
        this.threadName = threadName;
    }

    @Override
    public String getCategory() {
        return logger.getCategory();
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String getShortCategory() {
        return logger.getShortCategory();
    }

    @Override
    public Log getLogger() {
        return logger;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public Object getMessage() {
        return msg;
    }

    @Override
    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String getMessageStr() {
        // A null message becomes the text "null" instead of throwing.
        return msg == null ? "null" : msg.toString();
    }

    @Override
    public Thread getThread() {
        return thread;
    }

    @Override
    public String getThreadName() {
        // The stored name wins. When it is null, the thread's current name is used, so thread must
        // then be non-null.
        return threadName != null ? threadName : thread.getName();
    }

    @Override
    public String toString() {
        // Prints the level through AbstractLogger.toLevel, which throws for levels outside 0 to 8.
        return "[" + AbstractLogger.toLevel(level) + " " + logger.getCategory() + " " + msg + "]";
    }
}
