package com.dorsavia.net;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.timer.Task;
import com.dorsavia.timer.Timer;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.HasProperties;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.Python;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Associates to a {@link Connectable} and automatically connects and reconnects
 * if the connection fails or is lost.
 */
public class Reconnecter implements ConnectionListener, Runnable, Disposeable {

    /**
     * Log category
     */
    private static final Log log = Logging.get(Reconnecter.class);

    /**
     * The Reconnecter will display this name in the logs
     */
    private String name;

    private final Connectable con;

    /**
     * Is the timer started ?
     */
    private volatile boolean started;

    /**
     * Is a thread currently trying to reconnect
     */
    private AtomicBoolean asyncRunning = new AtomicBoolean(false);

    /**
     * Automatically starts the reconnecter on first failure ? Default true.
     * Currently only applies when maxAttempts is positive.
     */
    private boolean autostart = true;

    /**
     * Period to retry
     */
    private long period;

    /**
     * The timer
     */
    private final Timer timer = Timer.getInstance();

    /**
     * Scheduled task
     */
    private Task task;

    /**
     * Maximum number of reconnection attempts before giving up. -1 or zero means
     * there is no limit.
     */
    private int maxAttempts = -1;

    /**
     * Number of attempts that were performed
     */
    private int attempts = 0;

    /**
     * System.currentTimeMillis() when the last attempt was performed
     */
    private long lastAttempt;

    /**
     * When maxAttempts are reached, terminate the program with error code 5 ?
     */
    private boolean exitOnFailure;

    private boolean disabled;

    private volatile String lastError;

    private boolean isUndefinedHost;

    /**
     * Copies only the "reconnecter" namespace of the connectable's properties. The name falls back
     * to the connectable's own "name" property, then to its toString(). A connectable without
     * properties gets an empty set, so every setting takes its default.
     */
    public static Reconnecter create(Connectable con, boolean start) {
        Properties p = new Properties();
        if (con instanceof HasProperties) {
            Properties cp = ((HasProperties) con).getProperties();
            p.putAll(PropUtils.filterNamespace(cp, "reconnecter"));
            if (!p.containsKey("name")) {
                p.put("name", Python.or(cp.get("name"), con.toString()));
            }
        }
        return new Reconnecter(con, p, start);
    }

    public static Reconnecter createAndStartAsync(Connectable con) {
        Reconnecter reco = create(con, false);
        // Marks the reconnecter started without scheduling a timer, so a failure in connectAsync()
        // schedules the next attempt through setTimer().
        if (!reco.started && !reco.disabled) {
            reco.started = true;
        }
        reco.connectAsync();
        return reco;
    }

    public Reconnecter(Connectable con, HasProperties info, boolean start) {
        this.con = con;
        init(start, info.getProperties());
    }

    public Reconnecter(Connectable con, Properties info, boolean start) {
        this.con = con;
        init(start, info);
    }

    /**
     * @param con
     * @param period
     *            retry period to malke in case there is a connection failure, in ms.
     * @param start
     *            should the reconnection start immediately ?
     */
    public Reconnecter(Connectable con, long period, boolean start) {
        this(con, con.toString(), period, start);
    }

    /**
     * @param con
     * @param period
     *            retry period to malke in case there is a connection failure, in ms.
     * @param name
     *            the name to be used when printing messages for this connectable
     * @param start
     *            should the reconnection start immediately ?
     */
    public Reconnecter(Connectable con, String name, long period, boolean start) {
        this.con = con;
        init(start, PropertiesUtils.create(ReconnecterProperties.NAME, name, ReconnecterProperties.PERIOD, period));
    }

    private void init(boolean start, Properties info) {
        name = ReconnecterProperties.NAME.getString(info);
        period = ReconnecterProperties.PERIOD.getDuration(info);
        maxAttempts = ReconnecterProperties.MAX_ATTEMPTS.getInt(info);
        exitOnFailure = ReconnecterProperties.EXIT_ON_FAILURE.getBoolean(info);
        disabled = ReconnecterProperties.DISABLED.getBoolean(info);

        if ( name == null )
            name = con.toString();
        if (!disabled) {
            con.addConnectionListener(this);
        }

        if (con instanceof HasProperties) {
            // Registering this instance replaces any earlier one. The old one is disposed so it
            // stops listening and scheduling. Its dispose() leaves this new entry in place because
            // the stored instance is no longer the old one.
            Object old = ((HasProperties) con).getProperties().put(ReconnecterProperties._INSTANCE, this);
            if (old != null) {
                log.warn(
                        new Exception("redundant reconnecter"),
                        "A reconnecter was already active on "+con+": "+old
                        );
                Dispose.dispose((Reconnecter) old);
            }
        }

        // The first connect runs synchronously in the caller's thread. A failure only records
        // lastError, and refused connections or timeouts are not logged here.
        if (start && !disabled) {
            started = true;
            try {
                con.connect();
                lastError = null;
            } catch (ConnectionException e) {
                lastError = e.getMessage();
                if (!isConnectError(e)) {
                    e.log();
                }
            }
        }
    }

    public void handleConnectionEvent(ConnectionEvent e) {
        if (log.isDebugEnabled()) {
            log.debug(name() + ": handleConnectionEvent " + e);
        }
        switch (e.getType()) {
            case 1: // connected
                // reset the counter
                attempts = 0;
                cancelTask();
                break;

            case 2: // disconnected
                break;

            case 3: // connection failure
            case 4: // disconnection failure
                // When not started yet, auto-start only if the last attempt is old enough
                if (!started && autostart && maxAttempts > 0) {
                    if (System.currentTimeMillis() - lastAttempt > period + 2000) {
                        started = true;
                        attempts = 1;
                    }
                }

                // According to the connectable that sends the event
                // the ConnectionException's interpreted could be different
                ConnectionException ex = e.getException();

                // A non-transient error stops the reconnecter. The break skips setTimer(), so
                // nothing is rescheduled.
                if ( ex != null && ! ex.isTransient() ) {
                    log.warn(ex, "%s: Stopping auto-reconnect because of a non-transient error: "
                            + "%s", name(), ex);
                    stop();
                    break;
                }

                if (started) {
                    setTimer();
                }
                break;

            default:
                throw new RuntimeException("Unexpected event type: " + e.getType());
        }
    }

    /**
     * Tries to connect in a background thread. If the connection fails while the
     * reconnecter is started, another attempt is scheduled with setTimer(). At the end
     * we always set asyncRunning to false.
     */
    public void connectAsync() {
        // Cancels any pending task so the timer cannot fire a second attempt while this one runs.
        // If another thread is already running, it reschedules by itself on failure while started.
        cancelTask();
        if ( disabled )
            return;
        // Only one connection thread runs at a time. The flag is cleared on every exit path of the
        // thread.
        if (!asyncRunning.compareAndSet(false, true)) {
            return;
        }
        new Thread("Reconnecter-" + name()) {
            @Override
            public void run() {
                /*
                 * SetTimer will be called later on, depending on the result of
                 * connect().
                 */
                try {
                    if (!con.isConnected()) {

                        ConnectableUtils.debug(con, "Attempting connection...");
                        // Read by the auto-start check in handleConnectionEvent().
                        lastAttempt = System.currentTimeMillis();
                        con.connect();
                        ConnectableUtils.debug(con, "Connection established...");
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug(name() + ": already connected");
                        }
                    }
                    lastError = null;

                } catch (Throwable e) {

                    lastError = e.getMessage();

                    // The flag is cleared and set again only by error 12. So "not defined yet" is
                    // printed once per run of such failures, and those failures never count as
                    // attempts.
                    boolean wasUndefinedHost = isUndefinedHost;
                    isUndefinedHost = false;
                    if (e instanceof ConnectionException) {

                        ConnectionException cex = (ConnectionException) e;
                        // error 12: the remote host is not defined yet
                        if (cex.getError() == ConnectionException.UNDEFINED_HOST) {
                            if (!wasUndefinedHost) {
                                ConnectableUtils
                                        .info(con,
                                                "Remote host not defined yet. Will try to reconnect every %dms (no more logs will be printed until connected)",
                                                period);
                            }
                            isUndefinedHost = true;
                        } else if (isConnectError(cex)
                                && maxAttempts <= 0
                        ) {
                            if (attempts == 0) {
                                cex.log();
                                ConnectableUtils
                                        .info(con,
                                                "Will try to reconnect every %dms (no more logs will be printed until connected)",
                                                period);
                            } else {
                                // Prints a reminder every 600000 / period attempts (at least 1), which is about
                                // every 10 minutes. For example, a 5000ms period prints every 120
                                // attempts.
                                if (period > 0 && attempts % Math.max(1, 600000 / period) == 0) {
                                    ConnectableUtils.info(con, "Still trying to connect...");
                                }
                            }
                        } else {
                            ((ConnectionException) e).log();
                        }

                    } else if (e.getMessage() == null) {

                        log.error(name() + ": unexpected exception !", e);

                    } else {

                        log.warn(name() + ": connection failure: " + e.getMessage());

                    }

                    boolean fatal = ConnectionException.isFatal(e);
                    if (fatal) {
                        log.error(name() + ": received fatal error, giving up.");
                    }

                    if (!isUndefinedHost) {
                        attempts++;
                    }

                    // when a maximum number of attempts is specified
                    if (maxAttempts > 0 && attempts >= maxAttempts) {
                        fatal = true;
                        ConnectableUtils.error(con, "max connection attempts reached, giving up.");
                    }

                    if (fatal) {
                        // stop() clears started, so the block below does not reschedule after a
                        // fatal error.
                        Reconnecter.this.stop();
                        if (exitOnFailure) {
                            log.fatal("Terminating process because '" + name()
                                    + "' cannot connect. (Reconnecter property 'exitOnFailure' is set to true)");
                            System.exit(5);
                        }
                    }

                    if (started) {

                        // setTimer() put another reconnect request, that's why we
                        // set asyncRunning to FALSE now
                        asyncRunning.set(false);
                        setTimer();

                    }
                }
                // Also reached on success and when not started, so the next connectAsync() is
                // never blocked.
                asyncRunning.set(false);
            }
        }.start();
    }

    private boolean isConnectError(ConnectionException ex) {
        // Matches on toString(), so the class name also counts when it only appears in the message
        // text.
        String str = ex.toString();

        return ex.getError() == ConnectionException.UNDEFINED_HOST
                || str.contains("ConnectException")
                || str.contains("SocketTimeoutException");
    }

    private String name() {
        return Python.or(name, con.toString());
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Runs the reconnection thread. */
    public void run() {
        if (started)
            connectAsync();
    }

    /** Starts the reconnection timer. */
    private synchronized void setTimer() {
        cancelTask();
        if (!con.isConnected()) {
            if (!disabled)
                task = timer.scheduleIn(period, this);
        }
    }

    /** Cancel the reconnection task. */
    private synchronized void cancelTask() {
        Task t = task;
        if ( t != null ) {
           t.cancel();
           task = null;
        }
    }

    /** Start the reconnection timer. */
    public void start() {
        if ( !started ) {
            if ( !disabled ) {
                started = true;
                setTimer();
            }
        }
    }

    /** Stops the reconnection timer. */
    public void stop() {
        // A running connection thread is not interrupted, but it will not reschedule because
        // started is false.
        started = false;
        cancelTask();
    }

    /** Checks if a reconnection is scheduled. */
    public boolean isScheduled() {
        return task != null;
    }

    public void setAutostart(boolean autostart) {
        this.autostart = autostart;
    }

    /** Maximum number of reconnecton attempts before giving up. */
    public void setMaxAttempts(int max) {
        maxAttempts = max;
    }

    /**
     * Period to retry, used when \link connectAsync connectAsync \endlink fails.
     *
     * @param period
     *            The period in milliseconds
     */
    public void setPeriod(long period) {
        this.period = period;
    }

    /** @deprecated Use \link setPeriod(long) setPeriod(long) \endlink */
    @Deprecated
    public void setDelay(long delay) {
        setPeriod(delay);
    }

    /** Gets the connectable. */
    public Connectable getConnectable() {
        return con;
    }

    public String toString() {
        return "Reconnecter[" + name() + "]";
    }

    /** Max number of reconnection attempts. -1 means infinite loop. */
    public int getMaxAttempts() {
        return maxAttempts;
    }

    /** Retry period (in ms). */
    public long getPeriod() {
        return period;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     *
     * @return the last failure when calling {@link #connectAsync()} (could be
     *         {@link ConnectionException} or any other runtime exception). Can be NULL if
     *         no error occured or not started.
     */
    public String getLastError() {
        return lastError;
    }

    /**
     * Releases the source, removing the reconnecter from the source properties. To be
     * called when the source is not needed anymore.
     */
    public void dispose() {
        // The listener is removed first so that no connection event can schedule a timer during
        // teardown. The registry entry is removed only if it still points to this instance.
        con.removeConnectionListener(this);
        stop();
        if (con instanceof HasProperties) {
            Properties conPties = ((HasProperties) con).getProperties();
            if (conPties.get(ReconnecterProperties._INSTANCE) == this) {
                conPties.remove(ReconnecterProperties._INSTANCE);
            }
        }
    }

    public static Reconnecter get(Connectable con) {
        // Returns null when the connectable has no properties or no reconnecter was registered on
        // it.
        if (con instanceof HasProperties) {
            return (Reconnecter) ((HasProperties) con).getProperties().get(ReconnecterProperties._INSTANCE);
        }
        return null;
    }
}
