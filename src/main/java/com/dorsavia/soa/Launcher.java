/*
 * Boots a container process from the "cs" system properties. It sets up logging and diagnostics,
 * checks the port, optionally merges secure properties from standard input, creates the app
 * context and key pair, builds the SOAContext, and then initializes a ServiceContainer. main runs
 * these steps in a fixed order, because later steps read the config or contexts made by earlier
 * ones. Helper methods cover key pair caching, exit at a scheduled time or after build, resource
 * checkups and masked property logging.
 */
package com.dorsavia.soa;

import com.dorsavia.event.IEventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ibus.KeyProvider;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.LoggerFactory;
import com.dorsavia.logging.Logging;
import com.dorsavia.logging.impl.async.AsyncLoggerFactory;
import com.dorsavia.logging.impl.async.ConsolePrinter;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.util.ClasspathFixer;
import com.dorsavia.soa.util.KeyUtil;
import com.dorsavia.soa.util.VersionLogger;
import com.dorsavia.soa.util.log.ConsolePrinterLogInterceptor;
import com.dorsavia.soa.util.log.PipedLogInterceptor;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.TimeUtils;
import com.dorsavia.util.appctx.AppContextUtils;
import com.dorsavia.util.appctx.DefaultAppContext;
import com.dorsavia.util.checkup.CpuResourceCheckup;
import com.dorsavia.util.checkup.GarbageCollectorCheckup;
import com.dorsavia.util.checkup.MemoryResourceCheckup;
import com.dorsavia.util.crypt.AsymetricUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyPair;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Entry point of a container process. No command line parsing.
 * Reads the container configuration from the "cs" system properties (and optionally secure properties from
 * standard input), inits an AppContext and a SOAContext, then initializes the service container.
 */
public class Launcher {
    /**
     * Boolean flag that defaults to true; logSystemProperties returns early when it is false, and
     * its name appears in the hint for turning logging off.
     */
    private static final PropertyInfo LOG_SYSTEM_PROPERTIES = PropertyInfo.PIB.bool("logSystemProperties").def("true");
    /**
     * Case-insensitive match over the whole key, so any key that contains one of these words, e.g.
     * "db.password" or "API_KEY", is logged with its value masked.
     */
    private static final Pattern HIDDEN_KEYS = Pattern.compile(".*(PRIVATE|PASSWORD|KEY|TOKEN|SECRET).*", Pattern.CASE_INSENSITIVE);
    private static final Log log = Logging.get(Launcher.class);

    /**
     * Default handler for threads that die from an exception; it writes to both the log and
     * standard error, so the error shows even if log output is not seen.
     */
    private static void uncaughtException(Thread t, Throwable e) {
        String msg = ("Error in thread " + t + ": " + e);
        log.error(e, msg);
        System.err.println(msg);
        e.printStackTrace(System.err);
    }

    /**
     * Acts only when the logging factory is an AsyncLoggerFactory, installing an interceptor built
     * from its printer and event queue; any other factory leaves the console unchanged.
     */
    private static void installStdOutRedirection() throws IOException {
        LoggerFactory factory = Logging.getFactory();
        if (!(factory instanceof AsyncLoggerFactory)) return;
        AsyncLoggerFactory asyncFactory = (AsyncLoggerFactory) factory;
        ConsolePrinter printer = (ConsolePrinter) asyncFactory.getPrinter();
        IEventQueue queue = asyncFactory.getQueue();
        PipedLogInterceptor interceptor = new ConsolePrinterLogInterceptor(printer, queue);
        interceptor.install();
    }


    /**
     * the main init method
     */
    public static void main(String[] args) {
        // Installed first, so failures in any thread started during startup are reported.
        Thread.setDefaultUncaughtExceptionHandler(Launcher::uncaughtException);
        try {
            installStdOutRedirection();
            if (log.isDebugEnabled()) VersionLogger.logComponents(Thread.currentThread().getContextClassLoader());
            forceSystemProperties();

            ClasspathFixer.fixClasspath();

            logSystemProperties();
            logPsrvEnvInfo();


            // Every later step reads its settings from these "cs" properties through the CS
            // constants, e.g. -Dcs.port as named in the error below.
            PtyConfig cs = PtyConfig.systemProps("cs");


            int port = CS.PORT.get(cs);
            // A zero or negative port stops startup here, before any context is created.
            if (port <= 0)
                throw new IllegalArgumentException("SOA server port has to be defined in JVM args: -Dcs.port=...");
            log.info("Init SOA on port %d with %s", port, cs);

            // Read secure properties if configured
            if (CS.READ_SECURE_PROPERTIES.get(cs)) {
                log.info("Loading secure properties from standard input");
                // Loaded into the same config before the process id, key file and auth token are
                // read, so values given on standard input reach every later step.
                cs.loadProperties(System.in);
                log.info("Loaded authToken from secure properties");
            }


            String processId = CS.PROCESS_ID.get(cs);

            // Made current before the key provider is registered on it and before the SOAContext
            // is built from it.
            DefaultAppContext app = new DefaultAppContext(processId);
            AppContextUtils.setCurrentContext(app);

            File file = CS.KEY_PAIR_FILE.get(cs);
            // A failure while reading or writing the key file is logged and the file deleted, so
            // startup goes on and the next start generates a new pair.
            if (file != null)
                try {
                    initKeyPair(app, file, CS.KEY_PAIR_FILE_MAX_AGE.getMillis(cs));
                } catch (Exception e) {
                    log.error(e, "Error while reading/writing key file %s. Deleting it.", file);
                    file.delete();
                }


            SOAContext ctx = new SOAContextBuilder().processId(processId)
                    .appContext(app)
                    .configure(cs)
                    .get();

            startCheckup(ctx);

            // With a token set, startup waits on authentication for at most authTimeout, 30s by
            // default, before the container is created.
            if (CS.AUTH_TOKEN.isSet(cs))
                ctx.authenticateWithToken(CS.AUTH_TOKEN.get(cs)).get(CS.AUTH_TIMEOUT.getMillis(cs),
                        TimeUnit.MILLISECONDS);

            // Handle stop time if given
            if (CS.STOP_TIME.isSet(cs))
                autoStop(ctx, CS.STOP_TIME.get(cs));


            ServiceContainer container = new ServiceContainer(ctx);
            container.initShutdownHook();
            container.setPublishProgress(true);
            Promise<?> initContainer = container.init();
            initContainer.explainable();
            initContainer.thenRun(() -> log.info("Container successfully initialized"));

            if (CS.STOP_AFTER_BUILD.getBool(cs)) {
                log.info("Container will stop after all modules are initialized");
                // Once init succeeds, stopAfterBuild runs on its own single-thread executor and
                // exits with code 0.
                initContainer.thenAsync((ThrowingConsumer<Object>) test -> stopAfterBuild(), Executors.newSingleThreadExecutor(r -> new Thread(r, "Stop Task container")));
            } else {
                log.info("Container will continue running after all modules are initialized");
            }

            // A suspended context waits for init with no limit; otherwise the wait is bounded by
            // initTimeout, 30 minutes by default.
            if (ctx.isSuspended()) {
                initContainer.future().get(); // Never stop waiting for init
            } else {
                initContainer.get(CS.INIT_TIMEOUT.get(cs)); // Wait for init finished
            }
            log.info("launcher init done ");

            if (log.isDebugEnabled()) {
                app.logContextContent();
                ctx.logContextContent();
            }

        } catch (Throwable t) {
            // Any failure during startup, including an init wait that ends in an exception, is
            // logged and printed, and the JVM exits with code 1.
            String msg = ("Error while starting container: " + t);
            log.error(msg, t);
            System.err.println(msg);
            t.printStackTrace(System.err);
            System.exit(1);
        }
    }

    private static void forceSystemProperties() {
        System.setProperty("apple.awt.UIElement", "true"); // prevents app icon in mac dock :-)
    }

    /**
     * The file is reused while younger than maxAgeMillis: with the default of 10 days, a file
     * written 3 days ago is read and one written 12 days ago is replaced. A new pair is saved to
     * the file and read back from the same config; either way the pair is registered as the app
     * context's KeyProvider.
     */
    private static void initKeyPair(DefaultAppContext app, File file, long maxAgeMillis) throws Exception {
        long time = System.currentTimeMillis();
        KeyPair pair = null;
        if (file.exists()) {
            if (time - file.lastModified() < maxAgeMillis) {
                log.info("Reading key pair from %s", file);
                pair = KeyUtil.readKeyPair(Configs.parseXml(file));
            } else
                log.info("Key pair file is outdated, generating new keys in %s", file);
        }
        if (pair == null) {
            Config cfg = KeyUtil.generateKeyPair();
            cfg.saveAsXml(file);
            pair = KeyUtil.readKeyPair(cfg);
            log.info("Generated new key pair in %dms: %s", System.currentTimeMillis() - time, AsymetricUtils.getFingerPrint(pair.getPublic().getEncoded()));
        }
        KeyPair finalPair = pair;
        app.registerService(KeyProvider.class, (KeyProvider) () -> finalPair);
    }

    private static void stopAfterBuild() {
        log.info("Stopping...");
        System.exit(0);
    }

    /**
     * The time must be an instant Instant.parse accepts; the app context's shared timer fires at
     * that epoch millisecond, waits a second so log output can flush, and exits with code 0.
     */
    private static void autoStop(SOAContext ctx, String time) {
        Instant instant = Instant.parse(time);
        long shutdownTime = instant.toEpochMilli();
        log.info("Process will kill itself at: %s (in %s)", time, Duration.ofMillis(shutdownTime - System.currentTimeMillis()));
        LLTimer timer = SharedTimer.getDefault(ctx.getAppContext());
        timer.scheduleAt(() -> {
            log.info("Terminating process as scheduled at %s", time);
            System.err.println("Terminating process as scheduled");
            TimeUtils.sleep(1000); // Wait a bit to let the messages get flushed
            System.exit(0);
        }, shutdownTime);
    }

    /**
     * Starts the memory, CPU and garbage collector checkups, each paired with a disposable on the
     * context that stops it.
     */
    public static void startCheckup(SOAContext ctx) {
        // Start resource checkups
        MemoryResourceCheckup.startInThread();
        CpuResourceCheckup.startInThread();
        GarbageCollectorCheckup.startInThread();
        // Stop resource checkups when the context is disposed
        ctx.addDisposeable(MemoryResourceCheckup::stop);
        ctx.addDisposeable(CpuResourceCheckup::stop);
        ctx.addDisposeable(GarbageCollectorCheckup::stop);
    }

    public static void logSystemProperties() {
        if (!LOG_SYSTEM_PROPERTIES.getBoolean()) return;
        logProperties("System properties", System.getProperties());
        logProperties("Environment variables", System.getenv());
        log.info("To disable system property logging add -D%s=false to the JVM arguments", LOG_SYSTEM_PROPERTIES);
    }

    private static void logProperties(String label, Map<?, ?> props) {
        String toLog;
        // Properties is a Hashtable that locks on itself, so holding its lock keeps concurrent
        // setProperty calls out while entries are streamed; sorting the "key=value" strings gives
        // a stable order.
        synchronized (props) {
            toLog = props.entrySet().stream()
                    .map(Launcher::getEntry)
                    .sorted()
                    .collect(Collectors.joining(System.lineSeparator() + "\t"));
        }
        log.info("%s are:\n\t%s", label, toLog);
    }

    private static String getEntry(Map.Entry<?, ?> entry) {
        if (HIDDEN_KEYS.matcher(entry.getKey().toString()).matches()) return entry.getKey() + "=<HIDDEN>";
        return entry.getKey() + "=" + entry.getValue();
    }


    /**
     * Logs the "psrv" system properties as a map on a single info line.
     */
    public static void logPsrvEnvInfo() {
        PtyConfig psrvInfo = PtyConfig.systemProps("psrv");
        log.info("PSRV info: " + psrvInfo.toStringMap());
    }

}
