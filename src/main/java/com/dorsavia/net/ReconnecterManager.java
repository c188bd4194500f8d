package com.dorsavia.net;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Creates reconnecters sharing one period and attempt limit, and keeps every created one so that
 * apply() can wait for them.
 */
public class ReconnecterManager {

    private static final Log log = Logging.get(ReconnecterManager.class);

    private final long period;

    private final int maxAttempts;

    private final boolean background;

    private long maxConnectTime;

    private final ArrayList<Reconnecter> list = new ArrayList<Reconnecter>();

    /** Pattern used for filtering what Connectables this Manager takes care of */
    private Pattern pattern;

    public ReconnecterManager(long period, int maxAttempts, boolean background) {
        this.period = period;
        this.maxAttempts = maxAttempts;
        this.background = background;
    }

    public ReconnecterManager(long period, int maxAttempts) {
        this(period, maxAttempts, false);
    }

    public Reconnecter createReconnecter(Connectable con) {
        return createReconnecter(con.toString(), con, background);
    }

    public Reconnecter createReconnecter(String name, Connectable con) {
        return createReconnecter(name, con, background);
    }

    /**
     * Checks if the provided Connectable name is accepted by the filter set on this
     * manager.
     *
     * @param name
     *            name of the source, from {@link Connectable#toString()}
     * @return true if no filter was given or the filter matches the given source
     *         otherwise false
     * @see #setPattern(Pattern)
     */
    public boolean accepts(String name) {
        // A null name is rejected even when no pattern is set.
        if ( name == null )
            throw new NullPointerException();
        if ( pattern != null && !pattern.matcher(name).matches() ) {
            log.debug("Connectable '" + name + "' ignored: doesn't match pattern " + pattern);
            return false;
        }
        return true;
    }

    /**
     * Creates and starts a new reconnecter depending on the filter set with
     * {@link #setPattern(Pattern)}, if none set, always create and start.
     *
     * @param name
     *            name used for the new connectable, must not be NULL
     * @param con
     *            connectable to reconnect, must not be NULL
     * @param bg
     *            if true, tries the connection in a background thread
     * @return a reconnecter of the given name or NULL if the name is not accepted
     */
    public Reconnecter createReconnecter(String name, Connectable con, boolean bg) {
        if ( con == null )
            throw new NullPointerException("null connectable");
        // Filtered connectables get no reconnecter and are not added to the list.
        if ( !accepts(name) )
            return null;
        // When not in background mode, the constructor connects synchronously. In background mode,
        // start() schedules a timer that connectAsync() cancels at once before trying on its own
        // thread.
        Reconnecter reco = new Reconnecter(con, name, period, !bg);
        reco.setMaxAttempts(maxAttempts);
        if (bg) {
            reco.start();
            reco.connectAsync();
        }
        list.add(reco);
        return reco;
    }

    /**
     * Waits for all the created reconnecters to be effectively connected. Call this
     * when you have finished creating all your connectables.
     * Log statements about connectables that are connected are done in debug only.
     * <p>
     * If {@link #setMaxConnectTime(int)} was not called or has been set to zero, the method
     * returns immediatly. Otherwise it only returns when all connectables are connected or after
     * a delay defined by {@code setMaxConnectTime}.
     *
     * @throws IllegalStateException
     *             if param maxConnectTime is reached and that a reconnecter is still not connected.
     */
    public void apply() {
        if (maxConnectTime <= 0) {
            return;
        }
        // Polls once per second. For example, 3500ms gives checks at 0, 1, 2 and 3s, then gives up
        // without a final sleep.
        long timeout = maxConnectTime;
        boolean ok = true;
        Reconnecter reco = null;
        for (; ;) {
            ok = true;
            for (Reconnecter it : list) {
                reco = it;
                if (!reco.getConnectable().isConnected()) {
                    ok = false;
                    break;
                }
            }
            if (ok)
                break;
            timeout -= 1000;
            if (timeout <= 0)
                break;
            // An interrupt keeps the thread's interrupt status and stops the polling.
            try { Thread.sleep(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        // The exception names the first connectable found unconnected in the last pass. An empty
        // list always ends with ok true.
        if (!ok && reco != null)
            throw new IllegalStateException("Not connected within " + maxConnectTime + "ms: " + reco.getConnectable());
        log.debug("All connected: " + list);
    }

    /**
     * Sets the max time waited for all reconnecters to be connected.
     *
     * @param maxConnectTime
     *            a value in milliseconds
     */
    public void setMaxConnectTime(int maxConnectTime) {
        this.maxConnectTime = maxConnectTime;
    }

    public void setMaxConnectTime(long maxConnectTime) {
        this.maxConnectTime = maxConnectTime;
    }

    /**
     * Sets a pattern filter used when creating Reconnecter objects (done through
     * {@link #createReconnecter(Connectable)}). Pattern must fully match (using
     * {@link Pattern#matches}) the Connectable's name which is done through calling
     * {@link Connectable#toString()}}.
     *
     * @param pattern
     *            the pattern to use, if NULL, no filtering will be applied
     */
    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }
}
