/*
 * Turns each logging call into an AsyncLogEvent, built on the caller's thread, and hands it to an
 * Executor; when the executor runs the event, the shared LogPrinter formats and writes it.
 * Listeners are not supported here: subscribe reports a warning and unsubscribe does nothing,
 * while AsyncTestLogger overrides both.
 */
package com.dorsavia.logging.impl.async;

import com.dorsavia.Warning;
import com.dorsavia.logging.AbstractLogger;
import com.dorsavia.logging.LogEventImpl;
import com.dorsavia.logging.LogListener;

import java.util.concurrent.Executor;

public class AsyncLogger extends AbstractLogger {
    static final String NO_TEST_FEATURES_MESSAGE = "Test features are disabled in 'async' logging. Please set 'logging.impl' system property to 'async-test' or 'test'";
    protected final AsyncLoggerFactory factory;
    protected final Executor queue;
    protected final LogPrinter printer;
    protected final String shortCategory;
    
    public AsyncLogger(AsyncLoggerFactory factory, Executor queue, LogPrinter printer, String category, int level) {
        super(category, level);
        if (factory == null || queue == null || printer == null)
            throw new NullPointerException();
        this.factory = factory;
        // Keeps the text after the last dot, so "a.b.Foo" gives "Foo"; with no dot, lastIndexOf
        // returns -1 and the whole category is kept.
        shortCategory = category.substring(category.lastIndexOf('.') + 1);
        this.queue = queue;
        this.printer = printer;
    }

    public AsyncLoggerFactory getFactory() {
        return factory;
    }

    @Override protected void writeMsg(int level, Object msg, Throwable t) {
        // Timestamp and thread are captured now, so the printed line shows when and where the call
        // was made, not when the executor ran it.
        queue.execute(new AsyncLogEvent(this, level, msg, t, Thread.currentThread()));
    }

    @Override public String getShortCategory() {
        return shortCategory;
    }

    @Override
    public synchronized void subscribe(LogListener listener) {
        warnTestFeaturesDisabled();
    }

    @Override
    public synchronized void unsubscribe(LogListener listener) {
    }
    private void warnTestFeaturesDisabled() {
        warn(NO_TEST_FEATURES_MESSAGE, new Warning());
        // Fails only when assertions are enabled; otherwise the warning is the only effect.
        assert false: NO_TEST_FEATURES_MESSAGE;
    }

    public static class AsyncLogEvent extends LogEventImpl implements Runnable {



        /**
         * Timestamp is the current time
         * */
        public AsyncLogEvent(AsyncLogger logger, int level, Object msg, Throwable t, Thread thread) {
            super(logger, level, System.currentTimeMillis(), msg, t, thread, null);
        }

        /**
         * Explicit timestamp and thread name
         * */
        public AsyncLogEvent(AsyncLogger logger, int level, long timestamp, Object msg, Throwable t, Thread thread, String threadName) {
            super(logger, level, timestamp, msg, t, thread, threadName);
        }

        @Override public void run() {
            ((AsyncLogger)logger).printer.doLog(this);
        }
    }

}
