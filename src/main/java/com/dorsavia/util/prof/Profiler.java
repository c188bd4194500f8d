/*
 * Creates TimeInfo records for measuring latency and passes finished ones on to handlers, all
 * configured from Properties through DPI keys. Ids join a global counter with a process id placed
 * in the top bits, and when computePeriod is above 1 only every Nth getInfo call gets a real
 * record. handle() gives a record to the current exporter: either the profiler itself, which calls
 * the handlers synchronously or, with none, a per-category LatencyLogger, or an
 * AsyncTimeInfoExporter created when the first handler is added. dispose() stops that async
 * exporter.
 */
package com.dorsavia.util.prof;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.HasProperties;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.ReflectUtils;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.prof.fmt.ContextFormatter;
import com.dorsavia.util.prof.fmt.ToStringFormatter;
import com.dorsavia.util.prof.logger.DetailedLoggerBoth;
import com.dorsavia.util.prof.logger.DetailedMicrofsLogger;
import com.dorsavia.util.prof.logger.DetailedMicrosLogger;
import com.dorsavia.util.prof.logger.DetailedMillisLogger;
import com.dorsavia.util.prof.logger.DetailedNanosLogger;
import com.dorsavia.util.prof.logger.LatencyLogger;
import com.dorsavia.util.prof.logger.TotalLatencyLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class Profiler implements TimeInfoExporter, HasProperties, Disposeable {

    private static final Log log = Logging.get(Profiler.class);

    /**
     * Merges system properties (except java.* and sun.* keys) with the given defaults;
     * system properties take precedence.
     */
    private static Properties mergeWithSysProps(Properties defaults) {
        Properties info = System.getProperties();
        Properties res = new Properties();
        for (Object key : info.keySet()) {
            // Keys that are not Strings skip the prefix check and are always copied.
            if (key instanceof String) {
                String k = (String) key;
                if (k.startsWith("java.") || k.startsWith("sun."))
                    continue;
            }
            res.put(key, info.get(key));
        }
        for (Object key : defaults.keySet())
            if (!res.containsKey(key))
                res.put(key, defaults.get(key));
        return res;
    }


    /**
     * Numeric codes produced by getPrecision and used by createLogger0 to choose a detailed
     * logger; "both" maps to MILLIS_MICROS and "microfs" to MICROS_FLOAT.
     */
    public static interface Precision {
        public static final int
                MILLIS = 0,
                MICROS = 1,
                MILLIS_MICROS = 2,
                MICROS_FLOAT = 3,
                NANOS = 4;
    }


    /**
     * TimeInfo id counter
     */
    private static final AtomicLong ID_COUNTER = new AtomicLong();
    /**
     * Measured points capacity
     */
    protected int capacity;
    /**
     * Measure time only every N times
     */
    protected int period;
    /**
     * Counts calls (to measure only every Nth call)
     */
    protected final AtomicInteger counter = new AtomicInteger();
    /**
     * Configuration
     */
    private final Properties info;
    /**
     * Default formatter
     */
    private final ContextFormatter defaultContextFormatter = new ToStringFormatter();
    /**
     * Instance specific handlers
     */
    private volatile TimeInfoHandler[] handlers;
    /**
     * Actual exporter instance (might be async)
     */
    private TimeInfoExporter exporter;
    /**
     * Formatters for different categories
     */
    private final Map<String, ContextFormatter> formatters;
    /**
     * One logger per category, cached on first use; access goes through the synchronized
     * getLogger.
     */
    private final Map<String, LatencyLogger> loggers;
    protected final int precision;
    protected final boolean intermediaryTimes;
    /**
     * Long id mask containing process identifier mapped to highest bits
     * and a space for 2^(63-B) ids of this process where 0 < B < 64.
     */
    private final long processIdMask;
    /**
     * May be null; getAppContext then falls back to the current context.
     */
    private final AppContext ctx;
    private final int processIdBits;
    /**
     * Profiler instance name. Used for example to name AsyncTimeInfoExporter thread
     */
    private final String name;

    public Profiler() {
        this(new Properties());
    }

    @Deprecated
    public Profiler(Properties info) {
        this(info, null);
    }

    public Profiler(Properties info, AppContext ctx) {
        // Starting with no handlers makes export() use the per-category logger until addHandler is
        // called.
        this.handlers = new TimeInfoHandler[0];
        this.formatters = new HashMap<String, ContextFormatter>(4);
        this.loggers = new HashMap<String, LatencyLogger>(4);

        this.info = info;
        this.intermediaryTimes = DPI.INTERMEDIARY_TIMES.getBoolean(info);
        this.capacity = DPI.TIME_INFO_CAPACITY.getInt(info);
        this.period = DPI.COMPUTE_PERIOD.getInt(info);
        this.precision = getPrecision(info);

        this.processIdBits = DPI.PROCESS_ID_BITS.getInt(info);
        // Example: with the default 6 bits and processId 5, the mask is 5 << 57, leaving the low
        // 57 bits for the counter.
        this.processIdMask = DPI.PROCESS_ID.getLong(info) << (63 - processIdBits);

        this.ctx = ctx;

        // determine profiler instance name
        if (DPI.NAME.isSet(info))
            this.name = DPI.NAME.getString(info);
        else
            this.name = Integer.toHexString(hashCode());

        // use self as default exporter
        this.exporter = this;

        // Runs after name and exporter are set, because addHandler may replace the exporter with
        // an async one that names its thread after name.
        configureHandlers(DPI.HANDLERS.getList(info));

        // Passwords in the properties are hidden before they are logged.
        log.info("Send TimeInfo performance data to %s, props=%s, profiler=%s", Arrays.toString(handlers), PropertiesUtils.hidePasswords(info), this);
    }

    public AppContext getAppContext() {
        if (ctx != null)
            return ctx;
        return AppContextUtils.getCurrentContext();
    }

    private void configureHandlers(String[] handlers) {
        // Short aliases are mapped to class names; any other value is treated as a class name
        // whose static createHandler method is called with this profiler.
        for (String s : handlers) {
            if ("log".equalsIgnoreCase(s)) {
                addHandler(new LoggingHandler(this));
                // The logging handler is built directly, so continue skips the reflective call
                // below.
                continue;
            } else if ("client".equalsIgnoreCase(s)) {
                s = "com.dorsavia.util.prof.client.TIClient";
            } else if ("binlog".equalsIgnoreCase(s)) {
                s = "com.dorsavia.util.prof.binlog.BinLogHandler";
            } else if ("influxdb".equalsIgnoreCase(s)) {
                s = "com.dorsavia.influxdb.utils.client.InfluxClient";
            }

            try {
                // A handler that fails to load is logged and skipped; the others are still
                // registered, and a null result is ignored by addHandler.
                addHandler((TimeInfoHandler) ReflectUtils.invokeStatic(s, "createHandler", this));
            } catch (Exception ex) {
                log.error(ex, "Could not register handler %s: %s", s, ex);
            }
        }
    }


    private long genId() {
        // Example: with mask 5 << 57 and a counter value of 42, the id is (5 << 57) | 42, and
        // toProcessId(id) gives back 5.
        return ID_COUNTER.incrementAndGet() | processIdMask;
    }

    /**
     * Default instance. Note that properties will be merged from system properties.
     */
    @Deprecated
    private static Profiler DEFAULT;

    @Deprecated
    public static synchronized Profiler getInstance() {
        // Created lazily once under the class lock, named "default" and with system properties
        // taking precedence over that name.
        if (DEFAULT == null)
            DEFAULT = new Profiler(mergeWithSysProps(PropertiesUtils.create(DPI.NAME.name, "default")));
        return DEFAULT;
    }

    /**
     * Matching is case-insensitive; a null, "both" or unknown value gives MILLIS_MICROS.
     */
    private static int getPrecision(Properties info) {
        String s = DPI.PRECISION.getString(info);
        if (s == null)
            return Precision.MILLIS_MICROS;
        if (s.equalsIgnoreCase(DPI.PRECISION_MILLIS))
            return Precision.MILLIS;
        else if (s.equalsIgnoreCase(DPI.PRECISION_MICROS))
            return Precision.MICROS;
        else if (s.equalsIgnoreCase(DPI.PRECISION_MICROFS))
            return Precision.MICROS_FLOAT;
        else if (s.equalsIgnoreCase(DPI.PRECISION_NANOS))
            return Precision.NANOS;
        else
            return Precision.MILLIS_MICROS;
    }

    public TimeInfo getInfo() {
        return getInfo(null, null);
    }

    public TimeInfo getInfo(Object context) {
        return getInfo(context, null);
    }

    public TimeInfo getInfo(Object context, Object initiator) {
        // Always uses a freshly generated id and no parent.
        return getInfo(genId(), context, initiator, null, 0L);
    }

    /**
     * @deprecated use getInfo(long id, Object context, Object initiator, TimeInfo parent, long parentId)
     */
    @Deprecated
    public TimeInfo getInfo(int id, Object context, Object initiator, TimeInfo parent, int parentId) {
        return getInfo((long) id, context, initiator, parent, (long) parentId);
    }

    public TimeInfo getInfo(long id, Object context, Object initiator, TimeInfo parent, long parentId) {
        // A parentId without a parent object becomes a placeholder TimeInfo that carries only that
        // id.
        if (parent == null && parentId > 0) {
            parent = new TimeInfo(parentId, null, null, 0, false, 0);
        }
        // Id 0 means "not given", so a new id is generated.
        if (id == 0) {
            id = genId();
        }
        if (period <= 1)
            return new TimeInfo(id, this, context, initiator, capacity, intermediaryTimes, precision, parent);
        else if (counter.incrementAndGet() >= period) {
            counter.set(0);
            return new TimeInfo(id, this, context, initiator, capacity, intermediaryTimes, precision, parent);
        } else
            return DisabledTimeInfo.INSTANCE;
    }

    /**
     * Gets logger for a category, creating it on first use.
     *
     * @param category A category to get a logger for. Can be class name, application event etc.
     */
    public synchronized LatencyLogger getLogger(String category) {
        // Synchronized, so each category gets exactly one logger even when called from several
        // threads.
        LatencyLogger logger = loggers.get(category);
        if (logger == null)
            loggers.put(category, logger = createLogger(category));
        return logger;
    }

    private LatencyLogger createLogger(String category) {
        // Example: category "Orders" looks up "detailLevel.orders" first and then the global
        // detailLevel key.
        String type = info.getProperty("detailLevel." + category.toLowerCase());
        if (type == null)
            type = (String) DPI.DETAIL_LEVEL.get(info);

        // Without any detail level, the type is "full" and precision picks the detailed logger.
        if (type == null) {
            type = DPI.DETAIL_LEVEL_FULL;
        } else if (type.indexOf('.') != -1) {
            // A value containing a dot is a class name, built reflectively with the configuration
            // and skipping the precision choice.
            return (LatencyLogger) ReflectUtils.construct(type, info);
        }
        return createLogger0(category, type);
    }

    private LatencyLogger createLogger0(String category, String type) {
        // Compared with equals, so "Total" with a capital letter ends in the
        // IllegalArgumentException below.
        if (type.equals(DPI.DETAIL_LEVEL_TOTAL)) {
            return new TotalLatencyLogger(category, info, getFormatter(category), precision);
        } else if (type.equals(DPI.DETAIL_LEVEL_FULL)) {
            if (precision == Precision.MILLIS) {
                return new DetailedMillisLogger(category, info, getFormatter(category));
            } else if (precision == Precision.MICROS) {
                return new DetailedMicrosLogger(category, info, getFormatter(category));
            } else if (precision == Precision.MICROS_FLOAT) {
                return new DetailedMicrofsLogger(category, info, getFormatter(category));
            } else if (precision == Precision.NANOS) {
                return new DetailedNanosLogger(category, info, getFormatter(category));
            } else {
                return new DetailedLoggerBoth(category, info, getFormatter(category));
            }
        } else {
            throw new IllegalArgumentException("Unknown logger type: " + type);
        }
    }


    /**
     * Gets ContextFormatter for category.
     */
    public ContextFormatter getFormatter(String category) {
        ContextFormatter res = formatters.get(category);
        // Categories without a registered formatter share the default ToStringFormatter.
        return (res != null) ? res : defaultContextFormatter;
    }

    /**
     * Sets ContextFormatter for category.
     */
    public void setContextFormatter(String category, ContextFormatter formatter) {
        // A logger already created for this category was given the formatter that was current at
        // that moment.
        formatters.put(category, formatter);
    }


    protected void doubleCapacity() {
        // Only TimeInfos created later pick this up, since getInfo reads capacity at construction;
        // e.g. 20 becomes 40.
        capacity *= 2;
        log.warn("Extending default TimeInfo capacity to " + capacity);
    }

    public int getCapacity() {
        return capacity;
    }

    int toProcessId(long id) {
        // With 6 bits the shift is 57, leaving only the process id from the top of the id.
        return (int) (id >> (63 - processIdBits));
    }

    public void handle(TimeInfo ti, String category) {
        // Passes the handler array as it is now; later addHandler calls do not change an array
        // already handed over.
        exporter.export(ti, handlers, category);
    }

    /**
     * Handles TimeInfo
     */
    public void export(TimeInfo ti, TimeInfoHandler[] handlers, String category) {
        // Without handlers the record goes straight to its category logger; otherwise every
        // handler runs, and a failure is logged without stopping the rest.
        if (handlers.length == 0) {
            getLogger(category).log(ti);
        } else {
            for (TimeInfoHandler h : handlers)
                try {
                    h.handle(ti, category);
                } catch (Exception ex) {
                    log.error(ex, ex);
                }
        }
    }

    /**
     * Adds handler to this Profiler instance.
     */
    public synchronized void addHandler(TimeInfoHandler handler) {
        if (handler != null) {
            // Copy-on-write: a new array is built and then published through the volatile field,
            // so readers see either the old or the new array whole.
            TimeInfoHandler[] arr = Arrays.copyOf(handlers, handlers.length + 1);
            arr[arr.length - 1] = handler;

            // create new exporter and start thread (if first handler)
            if (arr.length == 1 && DPI.ASYNC.getBoolean(info))
                exporter = AsyncTimeInfoExporter.create(name, info);

            handlers = arr;
        }
    }


    @Override
    public Properties getProperties() {
        return info;
    }

    public int getProcessId() {
        // Shifting the mask back down recovers the configured process id, e.g. 5.
        return toProcessId(processIdMask);
    }

    @Override
    public String toString() {
        return name;
    }

    public void dispose() {
        // When the profiler is its own exporter there is nothing to stop; otherwise the exporter
        // is the AsyncTimeInfoExporter, whose dispose stops and joins its thread.
        if (exporter != this)
            Dispose.dispose(exporter);
    }

    @Override
    protected void finalize() {
        // Finalization also disposes, so an async exporter is stopped when the profiler is
        // collected.
        dispose();
    }
}
