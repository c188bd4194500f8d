/*
 * Stores and reads version locks as "versionLock" child nodes of a Config, one per org.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.repo.ticket.TicketUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class VersionLockUtil {

    public static void addVersionLock(VersionLock lock, Config cfg) {
        // Replaces any lock for the same org and keeps the nodes sorted by org.
        TicketUtil.addOrderedNode("versionLock", lock.asConfig(), cfg, S.VersionLock.ORG.getName());
    }

    public static void removeVersionLock(String org, Config cfg) {
        // Removes the lock node matching the given "org" value.
        cfg.removeNodeMatching("versionLock", Configs.create("org", org));
    }

    public static List<VersionLock> getVersionLocks(Config cfg) {
        return cfg.streamNodes("versionLock").map(CfgVersionLock::new).collect(Collectors.toCollection(() -> new ArrayList<>(256)));
    }

}
