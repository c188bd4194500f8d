/*
 * Hands out ports within a PortRange that no process in the given group already uses, and
 * remembers its position between calls; generatePort is synchronized so concurrent callers do not
 * get the same port.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Collection;

/**
 * Generates and reserve port within a specific range.
 */
public class PortGenerator {

    private static final Log log = Logging.get(PortGenerator.class);

    private final String id;
    private final boolean isEnv;
    private int nextPort;

    public PortGenerator(String id, boolean isEnv) {
        this.id = id;
        this.isEnv = isEnv;
    }

    public synchronized int generatePort(Collection<com.dorsavia.psrv.repo.Process> group, PortRange range) {
        // On the first call the search starts at the highest port in use: group ports 14000 and
        // 14001 give 14001, which the loop below steps past to return 14002.
        if (nextPort == 0)
            for (com.dorsavia.psrv.repo.Process ps : group)
                if (ps.getPort() > nextPort)
                    nextPort = ps.getPort();
        if (!range.isInRange(nextPort))
            nextPort = range.getMin();
        while (group.stream().anyMatch(p -> nextPort == p.getPort()))
            nextPort++;
        if (range.isInRange(nextPort))
            return nextPort++;
        log.warn("Failed to find available port in %s", range);
        return -1;
    }

    public boolean isEnv() {
        return isEnv;
    }

    @Override
    public String toString() {
        return "PortGenerator{" +
               "id='" + id + '\'' +
               '}';
    }
}
