package com.dorsavia.net;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Empty;
import com.dorsavia.util.PropertyInfo;

import java.util.Properties;

/**
 * A connectable failover manager that uses some backup properties in the
 * scenario of a change in the environment. Note that the setup of the system
 * to accept a failover or in the case the servers are in two distincts Data
 * Centers is out of the scope of this class. To enable a failover
 * configuration, set property {@link #ENABLE} to true then add backup.foo=bar
 * to connect to a specific server.
 * <p>
 * The properties that must switched in case of a failover are simply all the
 * property names <b>prefixed</b> with the "backup." string. For example, to
 * set a backup host to use "EU5" instead of "EU4", set the following property:
 * backup.host=EU5
 * For each property named "backup." + name, all the properties with the "name"
 * property name will be overwritten with the one with the backup. prefix. For
 * instance, the following properties:
 * <ul><li>host=EU4
 *  <li>port=8000
 *  <li>backup.host=EU5
 *  <li>backup.port=8001
 * </ul>
 * will initially use host "EU4" and port 8000, but when a failover happen, will
 * then switch to host "EU5" on port 8001.
 */
public class FailoverMgr implements ConnectionListener {

    private static final Log log = Logging.get(FailoverMgr.class);

    /**
     * Present in the shared properties only while backup values are installed. isUsingBackup reads
     * it.
     */
    static final String IS_USING_BACKUP = "__is_using_backup__";

    // The two possible states of the FailoverMgr.
    enum State {
        MAIN, BACKUP
    }

    public static final PropertyInfo MAX_FAILURES = new PropertyInfo(
            "failover.maxFailures",
            "Specifies the maximum number of connection failures after which the connection is switched to backup.", "1");

    public static final PropertyInfo ENABLE = new PropertyInfo("failover.enable",
            "When set to true, enables automatic failover to backup environment.", "false");

    private final Connectable con;

    // current connection information.
    private final Properties info;

    // backup properties.
    private final Properties backup = new Properties();

    private static final String PREFIX = "backup.";

    // How many failures before starting failover.
    private final int maxFailures;

    // Current number of failures.
    private int failures;

    // Current state of the FailoverMgr (main on initialization).
    private State state = State.MAIN;

    // State in use at the last connection or failure event.
    private State current = State.MAIN;

    private boolean connectionLostIsFailure = true;

    /**
     * With a count of 1 or less, the first failure on main already switches to backup. The
     * constructor throws when no "backup." property exists, before the listener is registered.
     */
    public FailoverMgr(Connectable con, Properties info, int count) {
        this.con = con;
        this.info = info;
        this.maxFailures = count;
        // Initialize the backup properties
        // And copy the main properties.
        checkAndBackupProperties(info);
        log.info("Enable automatic failover on " + con);
        con.addConnectionListener(this);
    }

    public FailoverMgr(Connectable con, Properties info) {
        this(con, info, MAX_FAILURES.getInt(info));
    }

    /**
     * Initializes the backup properties: for each setting of the form
     * backup.foo = ..., saves the current value of foo. A warning is logged
     * when foo is not set.
     *
     * @throws IllegalStateException When no property starts with backup.
     */
    private void checkAndBackupProperties(Properties info) {
        int count = 0;
        // Keys are copied to an array first. configureBackup uses the same loop and writes to the
        // properties while iterating.
        for (String key : info.keySet().toArray(Empty.STRING_ARRAY)) {
            if (key.startsWith(PREFIX)) {
                count++;
                String mainKey = key.substring(PREFIX.length());
                Object orig = info.get(mainKey);
                if (orig != null) {
                    // Only main keys present at construction are restored. A key with only a
                    // backup value keeps that value after switching back.
                    backup.put(mainKey, orig);
                } else {
                    log.warn("Property '" + key + "' is set but not '" + mainKey + "'");
                }
            }
        }
        if (count == 0) {
            throw new IllegalStateException("Can't configure failover: no property starts with '" + PREFIX + "'");
        }
    }

    @Override
    public void handleConnectionEvent(ConnectionEvent e) {
        if (log.isDebugEnabled()) log.debug("handle " + e);
        if (e.isConnection()) {
            log.info("Successful connection to " + state + " environment: " + con);
            current = state;
            onSuccessfulConnect();
        } else if (e.isFailure() || (connectionLostIsFailure && e.getType() == ConnectionEvent.LOST)) {
            failures++;
            // current, not state, is tested: the configuration in use when the event arrived
            // decides whether to fail over or roll back.
            if (current == State.MAIN) {
                if (failures >= maxFailures) {
                    log.warn("Maximum number of failures reached on "
                            + con + ". Failover to backup configuration.");
                    resetNbFailures();
                    configureBackup();
                }
            } else {
                // The failure occurred using the backup configuration.
                // Roll back to the original configuration.
                log.warn("Connection to backup failed, switching back to main on " + con);
                // On backup a single failure is enough to roll back to main.
                resetNbFailures();
                configureMain();
            }
            // save the state used when failed to connect.
            current = state;
        }
    }

    protected final void resetNbFailures() {
        failures = 0;
    }

    /**
     * Called when the connection is successfully established. If the connection
     * is configured with the backup properties, then the main configuration
     * is restored at this stage.
     */
    protected void onSuccessfulConnect() {
        // A successful backup connection restores the main values at once, so the next reconnect
        // tries main first.
        if (state == State.BACKUP) {
            configureMain();
            state = State.MAIN;
        }
        resetNbFailures();
    }

    protected void configureBackup() {
        state = State.BACKUP;
        for (String key : info.keySet().toArray(Empty.STRING_ARRAY)) {
            if (key.startsWith(PREFIX)) {
                Object value = info.get(key);
                String mainKey = key.substring(PREFIX.length());
                log.info("Setting '" + mainKey + "' property to '" + value + "'");
                // Written into the shared properties, so the connectable reads backup values on
                // its next connect.
                info.put(mainKey, value);
            }
        }
        info.setProperty(IS_USING_BACKUP, String.valueOf(true));
    }

    protected void configureMain() {
        state = State.MAIN;
        for (String key : backup.keySet().toArray(Empty.STRING_ARRAY)) {
            Object value = backup.get(key);
            log.info("Restoring '" + key + "' property to '" + value + "'");
            // Restores only the values captured at construction.
            info.put(key, value);
        }
        info.remove(IS_USING_BACKUP);
    }

    protected final boolean stateMain() {
        return state == State.MAIN;
    }

    /**
     * @param info Connectable information.
     * @return If the newly connected connectable is using tha backup (if true), or
     * the main (if false).
     */
    public static boolean isUsingBackup(Properties info) {
        // Absent means false.
        return Boolean.parseBoolean(info.getProperty(IS_USING_BACKUP));
    }

    /**
     * @param connectionLostIsFailure Indicates if a
     * <code>ConnectionEvent.CONNECTION_LOST</code>
     * event should trigger a switch on the backup environment.
     */
    public void setConnectionLostIsFailure(boolean connectionLostIsFailure) {
        this.connectionLostIsFailure = connectionLostIsFailure;
    }
}
