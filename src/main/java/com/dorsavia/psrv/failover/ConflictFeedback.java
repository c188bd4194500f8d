/*
 * Receives conflict and terminate signals from replication; hasConflicts gates outgoing pushes.
 */
package com.dorsavia.psrv.failover;

import java.util.List;

public interface ConflictFeedback {
    boolean hasConflicts();

    void terminate();

    void setConflicts(List<String> refs);
}
