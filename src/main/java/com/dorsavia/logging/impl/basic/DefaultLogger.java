/*
 * Logger that wraps each message in a LogEventImpl and prints it at once through a ConsolePrinter.
 * When built by a factory, it also hands the event to its subscribed listeners through that
 * factory.
 */
package com.dorsavia.logging.impl.basic;

import com.dorsavia.event.EventListenerList;
import com.dorsavia.logging.AbstractLogger;
import com.dorsavia.logging.Levels;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.LogEventImpl;
import com.dorsavia.logging.LogListener;
import com.dorsavia.logging.impl.async.ConsolePrinter;

public class DefaultLogger extends AbstractLogger implements Log, Levels {

    /**
     * Shared by every logger built with the deprecated constructors, so all of them print to
     * System.out through one object.
     */
    private static final ConsolePrinter DEFAULT_PRINTER
        = new ConsolePrinter(System.out);
    private final ConsolePrinter printer;
    private final EventListenerList<LogListener> listeners = new EventListenerList<>(
        LogListener.class);
    private final DefaultLoggerFactory factory;
    private final String shortCategory;

    /**
     * Creates new DefaultLogger object.
     *
     * @param category the category
     * @param level    the level
     */
    @Deprecated
    public DefaultLogger(String category, int level) {
        this(null, category, level, DEFAULT_PRINTER);
    }

    @Deprecated
    public DefaultLogger(DefaultLoggerFactory factory, String category,
                         int level) {
        this(factory, category, level, DEFAULT_PRINTER);
    }

    public DefaultLogger(DefaultLoggerFactory factory, String category,
                         int level, ConsolePrinter printer) {
        super(category, level);
        this.factory = factory;
        // "com.foo.Bar" gives "Bar". With no dot, lastIndexOf returns -1, so the substring starts
        // at 0 and the whole category is kept. A null category throws here.
        this.shortCategory = category
            .substring(category.lastIndexOf('.') + 1);
        this.printer = printer;
    }

    @Override
    public String getShortCategory() {
        return shortCategory;
    }

    /**
     * Writes messages to console
     *
     * @param level the level of message (info, debug)
     * @param msg   the message
     * @param t     the throwable, if any
     */
    @Override
    protected void writeMsg(int level, Object msg, Throwable t) {
        // The timestamp is taken at call time, on the calling thread, which is recorded with the
        // event.
        LogEventImpl event = new LogEventImpl(
            this,
            level,
            System.currentTimeMillis(),
            msg,
            t,
            Thread.currentThread(),
            null
        );
        // Locking the printer keeps loggers that share it from interleaving their output.
        synchronized (printer) {
            printer.doLog(event);
        }
        // Without a factory, subscribed listeners are never notified.
        if (factory != null) {
            factory.fire(listeners.getListenerList(), event);
        }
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
