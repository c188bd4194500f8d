package com.dorsavia.net;

import com.dorsavia.util.Compare;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.PropertiesUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A connectable failover manager that uses some backup properties in the
 * scenario of a change in the environment. Note that the setup of the system
 * to accept a failover or in the case the servers are in two distincts Data
 * Centers is out of the scope of this class. To enable a failover
 * configuration, set property {@link FailoverMgr#ENABLE} to true then add backup.foo=bar
 * to connect to a specific server.
 * <p><br>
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
 * then switch to host "EU5" on port 8001.<br>
 * <p>
 * Example of several cascading backups:
 * <ul><li>environment=prod
 * <li>key=1234
 * <li>interconnect.port=5001
 * <li>backup.environment=uat
 * <li>backup.key=4321
 * <li>backup2.interconnect.port=5100
 * </ul><p>
 */
public class FailoverMgr2 implements Disposeable {
    private static final int UNDEFINED = -1;
    /**
     * Shares -1 with UNDEFINED. Backup ids start at 0, so getNextState scans from id 0 when
     * leaving main.
     */
    private static final int MAIN = -1;
    private final Connectable con;

    // current connection information.
    private final Properties info;

    // Bakcup properties.
    private final IntMap<Map<String, Object>> backups = new IntHashMap3<Map<String, Object>>();

    // First and last id of backups
    private int minId = UNDEFINED;
    /**
     * Stays UNDEFINED when no backup property exists. getNextState then always returns MAIN and
     * failures change nothing.
     */
    private int maxId = UNDEFINED;

    // How many failures before starting failover.
    private final int maxFailures;

    // Current number of failures.
    private int failures;

    // Current state of the FailoverMgr (main on initialization).
    private int state = MAIN;

    /**
     * Original values of the properties overwritten by the current backup.
     */
    private HashMap<String, Object> save;

    /**
     * Map of values changed by the last switch.
     */
    private final HashMap<String, Object> changed = new HashMap<String, Object>();

    private final ConnectionListener connectionListener;

    private boolean connectionLostIsFailure = true;

    private Consumer<Integer> onResetPropertiesListener;
    
    public FailoverMgr2(Connectable con, Properties info) {
        this.con = con;
        this.info = info;
        this.maxFailures = FailoverMgr.MAX_FAILURES.getInt(info);

        // Initialize the backup properties
        // And copy the main properties.
        scanProperties();
        this.connectionListener = new ConnectionListener() {
            @Override
            public synchronized void handleConnectionEvent(ConnectionEvent e) {
                if (!e.isFailure() && !(connectionLostIsFailure && e.isLost())) {
                    if (e.isConnection()) {
                        onConnectionSuccess();
                    }
                } else {
                    // If we are in main, wait for all the failures before going to backup.
                    // Otherwise, go to the next settings as soon as a failure occurs.
                    if ((maxFailures == 0 || ++failures % maxFailures == 0)// Always true if maxFailures <= 1
                            || state != MAIN) {
                        // Example with maxFailures=3: main switches at failures 3, 6, ... while on
                        // a backup every failure advances. The counter is reset only by a
                        // successful connection.
                        onConnectionFailure();
                    }
                }
            }
        };
        con.addConnectionListener(this.connectionListener);
    }

    /**
     * Scan properties and store the 'backupN.*' properties.
     */
    private void scanProperties() {
        // "backup" has no digits and gets id 0 ("0" + "" parses as 0). "backup2" gets id 2.
        Pattern pat = Pattern.compile("backup(\\d*)\\..*");
        for (String prop : PropertiesUtils.filter("backup", info, false)) {
            Matcher m = pat.matcher(prop);
            if (m.matches()) {
                int id = Integer.parseInt("0" + m.group(1));
                // Everything after the first dot is the main key: "backup2.interconnect.port"
                // stores "interconnect.port".
                store(id, prop.substring(prop.indexOf('.') + 1),
                        info.get(prop));
            }
        }
    }

    /**
     * Stores the backup. The ID of the backup varies from -1 (main settings when currently
     * on backup) to the "Max" value (the last backup spectified in the last backupN.propertyname
     * property)
     * @param id The backup ID.
     * @param name The property name.
     * @param value The backup value.
     */
    private void store(int id, String name, Object value) {
        if (minId == UNDEFINED || minId > id)
            minId = id;
        if (maxId == UNDEFINED || maxId < id)
            maxId = id;
        // Groups all properties that share one backup id.
        Map<String, Object> p = backups.get(id);
        if (p == null)
            backups.put(id, p = new HashMap<String, Object>());
        p.put(name, value);
    }

    /**
     * Called when the connection is successfully established.
     */
    protected void onConnectionSuccess() {
        // Reset failures
        this.failures = 0;
    }

    /**
     * Invoked when the connection is in failure
     */
    protected void onConnectionFailure() {
        int oldState = state;
        // After the highest id, the next state is MAIN. Example: main, then 0, then 2, then main
        // again.
        state = getNextState();
        if (oldState != state) {
            if (state != MAIN) {
                Map<String, Object> map = backups.get(state);
                // Reset first, so that save captures main values rather than the previous backup's
                // values. Keys the new backup does not set also return to main.
                resetProperties();
                installProperties(map);
                ConnectableUtils.info(con, "Switching to backup%s settings %s",
                        state == 0 ? "" : state, changed);
            }
            else {
                resetProperties();
                ConnectableUtils.info(con, "Reverting connection properties to initial settings %s", changed);
                if(this.onResetPropertiesListener != null) {
                    // Called only when reverting to main, so the argument is always MAIN (-1).
                    this.onResetPropertiesListener.accept(state);
                }
            }
        }
    }

    /**
     * Registers a consumer callback, which will be called whenever the
     * initial properties are restored. The callback receives the new state.
     *
     * @param listener The callback.
     */
    public void registerOnResetPropertiesListener(Consumer<Integer> listener) {
        onResetPropertiesListener = listener;
    }

    /**
     * Check if current state is the final backup
     *
     * @return True if current state is the final backup
     */
    public boolean isOnLastBackup() {
        // Also true while on main when no backup exists, since both are -1.
        return state == maxId;
    }

    /**
     * Install the new properties.
     *
     * @param map The backup properties to install.
     */
    private void installProperties(Map<String, Object> map) {
        save = new HashMap<String, Object>(map.size());
        for (String n : map.keySet()) {
            // A missing key is saved as null and removed again on reset.
            Object old = info.get(n);
            Object val = map.get(n);
            if (!Compare.equals(old, val)) {
                changed.put(n, val);
            }
            save.put(n, old);
            put(info, n, val);
        }
        info.setProperty(FailoverMgr.IS_USING_BACKUP, "true");
    }

    /**
     * Sets or remove the property
     *
     * @param info The properties to update.
     * @param name The property name.
     * @param val The value, or <code>null</code> to remove the property.
     */
    private static void put(Properties info, String name, Object val) {
        // Properties rejects null values, so null means removal.
        if (val != null) {
            info.put(name, val);
        } else {
            info.remove(name);
        }
    }

    /**
     * Find the next backup to be used
     *
     * @return The next backup to be used
     */
    private int getNextState() {
        // Skips unused ids. With backups 0 and 2, id 1 is never tried.
        for (int id = state + 1; id <= maxId; id++) {
            if (backups.containsKey(id))
                return id;
        }
        return MAIN;
    }

    /**
     * Reset the main settings. The save map is cleared after installing the original properties
     * and is null while using main properties
     */
    private void resetProperties() {
        this.changed.clear();
        if (this.save != null) {
            for (String n : save.keySet()) {
                String old = info.getProperty(n);
                Object val = save.get(n);
                if (!Compare.equals(old, val)) {
                    this.changed.put(n, val);
                }
                put(info, n, val);

            }
            // null marks main values as being in place, so a second reset only clears the marker.
            save = null;
        }
        info.remove(FailoverMgr.IS_USING_BACKUP);
    }

    /**
     * @param connectionLostIsFailure Indicates if a
     * <code>ConnectionEvent.CONNECTION_LOST</code>
     * event should trigger a switch on the backup environment.
     */
    public void setConnectionLostIsFailure(boolean connectionLostIsFailure) {
        this.connectionLostIsFailure = connectionLostIsFailure;
    }

    @Override
    public void dispose() throws Exception {
        // Only stops listening. Any installed backup values stay in the properties.
        this.con.removeConnectionListener(this.connectionListener);
    }
}
