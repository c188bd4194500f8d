/*
 * Pairs a main and a backup process description with a flag that says whether the local side is
 * the backup. It is built from a failover Config or directly. The getters swap roles when the flag
 * is set, while toXML writes the stored pair unswapped together with the flag, which is the form
 * fromConfig reads back. Static helpers write host and port properties for a process on a given
 * network and compare such property sets.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.soa.ProcessInfo;

import java.util.Objects;
import java.util.Properties;
import java.util.stream.Stream;

public class FailoverInfoImpl implements FailoverInfo {
    /**
     * An absent isBackup reads as false.
     */
    private static BoolPty IS_BACKUP = P.p("isBackup").def("false").bool();
    private final boolean isBackup;
    private final ProcessInfo main;
    private final ProcessInfo backup;

    public static FailoverInfoImpl fromConfig(Config cfg) {
        Config mainNode = cfg.getNode("main", false);
        Config backupNode = cfg.getNode("backup", false);
        if (mainNode != null && backupNode != null) {
            return new FailoverInfoImpl(new RemoteProcessInfo(mainNode), new RemoteProcessInfo(backupNode), IS_BACKUP.get(cfg));
        } else {
            // Both the main and backup nodes are required; if either is missing, callers receive
            // null.
            return null;
        }
    }

    public FailoverInfoImpl(ProcessInfo main, ProcessInfo backup, boolean isBackup) {
        this.main = main;
        this.backup = backup;
        this.isBackup = isBackup;
    }

    @Override
    public boolean isBackup() {
        return isBackup;
    }

    @Override
    public ProcessInfo getMain() {
        // With isBackup true, the stored backup is reported as main: main=A and backup=B give
        // getMain()=B and getBackup()=A.
        return !isBackup ? main : backup;
    }

    @Override
    public ProcessInfo getBackup() {
        return !isBackup ? backup : main;
    }

    @Override
    public String toXML() {
        Config config = Configs.create();
        IS_BACKUP.set(config, isBackup);
        config.addNode("main", main.asConfig());
        config.addNode("backup", backup.asConfig());
        return config.toXML("failover");
    }

    @Override
    public String toString() {
        return "FailoverInfoImpl{" +
                "isBackup=" + isBackup +
                ", main=" + main +
                ", backup=" + backup +
                '}';
    }

    public static void updateInfo(ProcessInfo processInfo, String prefix, Properties info, String network) {
        HostInfo hostInfo = processInfo.getHostInfo();
        String addr = hostInfo.getAddressFromNetwork(network);
        if (addr != null) {
            info.setProperty(prefix + "host", addr);
            info.setProperty(prefix + "port", String.valueOf(processInfo.getPort()));
        } else {
            // A host without a route on the network is an error rather than leaving the keys
            // unset.
            throw new IllegalArgumentException("No route for network=" + network + " in " + hostInfo);
        }
    }

    public static boolean backupPropertiesEquals(Properties a, Properties b) {
        // These keys match what updateInfo writes with no prefix and with the prefix backup.; a
        // key absent from both sets counts as equal.
        return Stream.of(
                "host", "port",
                "backup.host", "backup.port"
        ).allMatch(pty -> Objects.equals(a.getProperty(pty), b.getProperty(pty)));
    }
}
