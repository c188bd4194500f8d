package com.dorsavia.logging.impl.async;

import com.dorsavia.Warning;
import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.event.IEventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.LogListener;
import com.dorsavia.logging.LoggerFactory;
import com.dorsavia.logging.Logging;
import com.dorsavia.logging.LoggingPI;
import com.dorsavia.logging.impl.common.LoggingConfiguration;
import com.dorsavia.logging.impl.common.PropertyLoggingConfiguration;
import com.dorsavia.perf.PerfProfile;
import com.dorsavia.perf.PerfProfileImpl;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.ReflectUtils;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * One cached logger per category. All of them share this factory's single queue and printer.
 */
public class AsyncLoggerFactory extends LoggerFactory {
    private final Map<String, AsyncLogger> cache = new ConcurrentHashMap<>(4096);
    private LoggingConfiguration conf;
    protected final IEventQueue queue;
    protected final LogPrinter printer;
    private final LogFileManager fileMgr;
    
    public AsyncLoggerFactory() {
        this(createDefaultConf(), createQueue());
        // The queue runs on daemon threads, so without this hook events still pending at exit
        // would be lost.
        Runtime.getRuntime().addShutdownHook(new Thread("Stop-Logger"){
        
            @Override
            public void run() {
                queue.sync(); // wait for all pending log events to get logged (file i/o) before exiting
            }
        });
        try {
            // redirection of Log4J to self, only if forced by property LOGGING_LOG4J_FORCE_ICAPI_APPENDER
            Class.forName("org.apache.log4j.Level");
            if (LoggingPI.LOGGING_LOG4J_FORCE_ICAPI_APPENDER.getBoolean())
                ReflectUtils.invokeStatic("com.dorsavia.logging.impl.async.Log4JToIcapiAppender", "install", this);
        }
        catch (ClassNotFoundException ex) {
            // nevermind, Log4J not available
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /*
     * if global listeners are to be used, this factory *must* be tested under "TestLog" mode
     */

    @Override
    public synchronized void addGlobalListener(LogListener listener) {
        // Exact class match, so a subclass of AsyncTestLoggerFactory still gets the warning.
        if (this.getClass() == AsyncTestLoggerFactory.class) {
            super.addGlobalListener(listener);
        } else {
            warnTestFeaturesDisabled();
        }
    }

    private void warnTestFeaturesDisabled() {
        getLog(this.getClass().getName()).warn(AsyncLogger.NO_TEST_FEATURES_MESSAGE, new Warning());
        assert false: AsyncLogger.NO_TEST_FEATURES_MESSAGE;
    }

    private static LoggingConfiguration createDefaultConf() {
        String path = LoggingPI.LOGGING_CONFIG_FILE.getString();
        // With no logging.configFile property, logging.properties is opened instead.
        if (path != null) 
            return PropertyLoggingConfiguration.open(path);
        else 
            return PropertyLoggingConfiguration.open("logging.properties");
        
    }

    public AsyncLoggerFactory(Properties info, IEventQueue queue) {
        this(new PropertyLoggingConfiguration(info), queue);
    }
    public AsyncLoggerFactory(LoggingConfiguration conf, IEventQueue queue) {
        this.conf = conf;
        this.queue = queue;
        fileMgr = conf.newLogFileManager();
        File file = fileMgr.getFile();
        // A file is rolled only when its roll size is above zero. Without a file, output goes to
        // System.out and never rolls.
        if (file != null) {
            printer = new ConsolePrinter(fileMgr.getOutputStream(), queue);
            if (fileMgr.getRollSize() > 0)
                printer.setRollFiles(fileMgr.getRollSize(), fileMgr);
        }
        else {
            // has not already a log file => append to stdout, but no file rolling
            printer = new ConsolePrinter(new RollingOutputStream(System.out, 512<<10), queue);
        }
        conf.watch(this::reloadConfiguration);
    }

    public synchronized LoggingConfiguration getLoggingConfiguration() {
        return conf;
    }
    public synchronized void setLoggingConfiguration(LoggingConfiguration conf) {
        this.conf = conf;
        reloadConfiguration();
    }
    /**
     * Only cached loggers are updated. Loggers created later read their level from conf when
     * created.
     */
    private synchronized void reloadConfiguration() {
        Logging.get(AsyncLoggerFactory.class).info("Reloading logging configuration");
        for (AsyncLogger logger : cache.values()) {
            logger.setLevel(conf.getLoggerLevel(logger.getCategory()));
        }
    }

    private static IEventQueue createQueue() {
        PerfProfileImpl perf = new PerfProfileImpl(null, PropUtils.filterNamespace(System.getProperties(), "perf"), PerfProfile.Service.LOGGING);
        // if perf is default, suppose this is a development or testing environment: use a relatively long latency, as we don't care that much for async logging

        long maxPoll = perf.isDefault() ? TimeUnit.MILLISECONDS.toNanos(300) : perf.getMaxPollingNano();
        return new EventQueueBuilder()
                .name("Logging")
            .capacity(250_000)
            .daemon(true) // don't block exit unless explicitely synced via shutdown handler
            .lowLatency(false)
            .maxPollTime(maxPoll, TimeUnit.NANOSECONDS)
            .minPollTime(perf.getMinPollingNano(), TimeUnit.NANOSECONDS)
            .get();
    }

    @Override
    public Log getLog(String category) {
        AsyncLogger log = cache.get(category);
        if (log == null) {
            log = createLogger(category, conf.getLoggerLevel(category));
            // The put is locked so it cannot run while reloadConfiguration iterates the cache. Two
            // threads missing the same category may each create a logger; only the first one put
            // is kept in the cache and returned to both.
            synchronized (this) {
                AsyncLogger prev = cache.putIfAbsent(category, log);
                if (prev != null)
                    log = prev;
            }
        }
        return log;
    }

    protected AsyncLogger createLogger(String category, int level) {
        return new AsyncLogger(this, queue, printer, category, level);
    }

    @Override
    public boolean loggerExists(String name) {
        return cache.containsKey(name);
    }

    @Override
    public Log getSuffixed(String loggerName, String suffix) {
        // The suffix becomes the last dot-separated part, so it is also the logger's short
        // category.
        return getLog(loggerName+'.'+suffix);
    }

    public IEventQueue getQueue() {
        return queue;
    }

    public LogPrinter getPrinter() {
        return printer;
    }
}
