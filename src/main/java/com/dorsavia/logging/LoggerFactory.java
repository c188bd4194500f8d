/*
 * Abstract source of Log instances. The concrete subclass is chosen by name from the LOGGING_IMPL
 * property and loaded by reflection, so no implementation is a compile-time dependency. The single
 * instance is created on the first call to instance(). The factory also keeps process-wide
 * listeners: each change rebuilds a snapshot array under the lock, and fire reads that snapshot
 * without locking, so an event delivered during an add or remove sees either the old list or the
 * new one.
 */
package com.dorsavia.logging;

import java.util.ArrayList;

public abstract class LoggerFactory {

    private static final String CLASS_DEFAULT = "com.dorsavia.logging.impl.basic.DefaultLoggerFactory";

    private static final String CLASS_ASYNC = "com.dorsavia.logging.impl.async.AsyncLoggerFactory";

    private static final String CLASS_ASYNC_TEST = "com.dorsavia.logging.impl.async.AsyncTestLoggerFactory";

    private static final String CLASS_SILENT = "com.dorsavia.logging.impl.silent.SilentLoggerFactory";

    private static final String CLASS_BINARY = "com.dorsavia.binlog.icapi.BLogFactory";

    private static LoggerFactory _instance;

    /**
     * Changed only inside synchronized methods; glArray is the copy that fire reads.
     */
    private final ArrayList<LogListener> globalListeners = new ArrayList<LogListener>();

    private volatile LogListener[] glArray = new LogListener[0];

    public abstract Log getLog(String name);

    public Log getLog(String category, Object context) {
        // For category a.b.Foo and context 42 the name is a.b.Foo.Foo-42. Without a dot,
        // lastIndexOf gives -1 and the whole category is repeated, as in Foo.Foo-42.
        return getLog(String.format("%s.%s-%s", category, category.substring(category.lastIndexOf('.') + 1), context));
    }

    public abstract boolean loggerExists(String name);

    public synchronized void addGlobalListener(LogListener listener) {
        globalListeners.add(listener);
        updateGlArray();
    }

    private void updateGlArray() {
        glArray = globalListeners.toArray(new LogListener[0]);
    }

    public synchronized void removeGlobalListener(LogListener listener) {
        // Removes only the first equal entry, so a listener added twice is still registered once
        // afterwards.
        globalListeners.remove(listener);
        updateGlArray();
    }

    /**
     * Per-logger listeners run before the global ones, all on the calling thread. An exception
     * from any listener stops delivery to the rest.
     */
    public void fire(LogListener[] lis, LogEvent e) {
        if (lis != null) {
            fire0(lis, e);
        }
        fire0(glArray, e);
    }

    private void fire0(LogListener[] lis, LogEvent e) {
        for (LogListener l : lis) {
            l.event(e);
        }
    }

    /**
     * Creates the factory lazily; Logging calls this from its static initializer.
     */
    static LoggerFactory instance() {
        if (_instance == null) {
            _instance = createInstance();
        }
        return _instance;
    }

    private static LoggerFactory createInstance() {
        String impl = LoggingPI.LOGGING_IMPL.getString();
        // A named implementation must load. An unknown name throws IllegalArgumentException, and
        // any failure goes through Util.asRuntime with no fallback, even for log4j.
        if (impl != null) {
            try {
                if (impl.equals("log4j")) {
                    return log4jImpl();
                } else if (impl.equals("basic")) {
                    return construct(CLASS_DEFAULT);
                } else if (impl.equals("async")) {
                    return construct(CLASS_ASYNC);
                } else if (impl.equals("async-test") || impl.equals("test")) {
                    return construct(CLASS_ASYNC_TEST);
                } else if (impl.equals("silent")) {
                    return construct(CLASS_SILENT);
                } else if (impl.equals("bin") || impl.equals("binary")) {
                    return construct(CLASS_BINARY);
                } else {
                    throw new IllegalArgumentException("Unsupported logging implementation: " + impl);
                }
            } catch (Exception e) {
                throw Util.asRuntime(e);
            }
        } else {
            // With no setting, log4j is tried first. Any Exception or LinkageError, such as log4j
            // classes being absent from the classpath, falls back to the async factory.
            try {
                return log4jImpl();
            } catch (Exception | LinkageError e) {
                return construct(CLASS_ASYNC);
            }
        }
    }

    /**
     * The class needs an accessible no-argument constructor. On failure the class name is printed
     * to standard error before the exception is rethrown.
     */
    private static LoggerFactory construct(String cls) {
        try {
            return (LoggerFactory) Class.forName(cls).newInstance();
        } catch (Exception e) {
            System.err.println("Logging implementation not available: " + cls);
            throw Util.asRuntime(e);
        }
    }

    /**
     * Runtime resolution to avoid dependency with log4j library
     */
    private static LoggerFactory log4jImpl() throws Exception {
        // Loading the log4j Logger class first makes a missing library fail here, before the
        // adapter class is loaded.
        Class.forName("org.apache.log4j.Logger");
        return (LoggerFactory) Class.forName("com.dorsavia.logging.impl.log4j.Log4JLoggerFactory").newInstance();
    }

    public abstract Log getSuffixed(String category, String suffix);
}
