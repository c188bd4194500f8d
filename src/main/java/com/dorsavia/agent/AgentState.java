/*
 * Keeps the agent's persistent state as an XML config in one file. The file is read once at
 * construction, and a read error is logged and replaced by an empty config. Each change writes the
 * whole config back at once. All methods synchronize on the instance, so a change and its save
 * cannot interleave with reads.
 */
package com.dorsavia.agent;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.File;

public class AgentState implements S.AgentState {

    private static final Log log = Logging.get(AgentState.class);

    private final File file;
    private final Config cfg;

    public AgentState(File file) {
        this.file = file;
        this.cfg = readState(file);
    }

    private Config readState(File file) {
        try {
            return Configs.parseXml(file, true);
        } catch (Exception e) {
            log.error(e);
            return Configs.create();
        }
    }

    public synchronized Config getFailoverConfig() {
        return cfg.getNode("failover", false);
    }

    public synchronized void updateFailoverConfig(Config cfg) {
        final var state = this.cfg;
        // Every existing "failover" node is removed first, so at most one remains. A null or empty
        // config just clears failover.
        state.removeNodes("failover");
        if (cfg != null && !cfg.isEmpty())
            state.addNode("failover", cfg);
        save();
    }

    private synchronized void save() {
        cfg.saveAsXml(file);
    }

    //
    // network
    //

    public synchronized String getNetwork() {
        // NETWORK is a property from the implemented S.AgentState interface.
        return NETWORK.get(cfg);
    }

    public synchronized void setNetwork(String hostId) {
        update(NETWORK, hostId);
    }

    //
    // private
    //

    private synchronized void update(Property<?> pty, String value) {
        pty.set(cfg, value);
        save();
    }
}
