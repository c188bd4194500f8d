/*
 * Presents a configuration node as a ProcessInfo. Every getter reads the node on each call:
 * process id, port, the "host" child wrapped in a DefaultHostInfo, and string values in an
 * optional "meta" child. One constructor wraps an existing node and checks it. The other builds a
 * new node from a process id, a port and a host.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.config.impl.PC;

import java.util.Properties;

public class RemoteProcessInfo implements ProcessInfo {
    private final Config cfg;

    public RemoteProcessInfo(Config cfg) {
        this.cfg = cfg;
        // A missing process id is rejected. The next two calls discard their results and only read
        // the host node and the port at construction time.
        if (getProcessId() == null) {
            throw new IllegalStateException("processId not set");
        }
        cfg.getNode("host");
        getPort();

    }

    public RemoteProcessInfo(String processId, int port, HostInfo host) {
        Config cfg = Configs.create(PC.processInfo.PORT, port, PC.processInfo.PROCESS_ID, processId);
        cfg.addNode("host", host);
        this.cfg = cfg;
    }

    @Override
    public String getProcessId() {
        return PC.processInfo.PROCESS_ID.get(cfg);
    }

    @Override
    public int getPort() {
        return PC.processInfo.PORT.getInt(cfg);
    }

    @Override
    public HostInfo getHostInfo() {
        return new DefaultHostInfo(cfg.getNode("host"));
    }

    @Override
    public Config asConfig() {
        return cfg;
    }

    @Override
    public void setMeta(String property, String value) {
        // The meta node is created on first use. It is then read back from cfg, so the value is
        // written into the node the config actually holds.
        Config meta = cfg.getNode("meta", false);
        if (meta == null) {
            meta = new ConfigImpl();
            cfg.addNode("meta", meta);
            meta = cfg.getNode("meta", false);
        }
        meta.set(property, value);
    }

    @Override
    public String getMeta(String property) {
        Config meta = cfg.getNode("meta", false);
        if(meta == null) return null;
        return meta.getString(property);
    }

    public String toXML() {
        return cfg.toXML("ProcessInfo");
    }

    @Override
    public Properties toClientProperties(String networkId) {
        // Starts from the host's client properties for the network and adds this process's port
        // under the PORT key, e.g. port 8080 becomes the string "8080".
        Properties p = this.getHostInfo().toClientProperties(networkId);
        p.setProperty(PC.processInfo.PORT.getName(), Integer.toString(this.getPort()));
        return p;
    }

    @Override
    public String toString() {
        return cfg.toString();
    }
}
