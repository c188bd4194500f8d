package com.dorsavia.psrv.util.delta;

import com.dorsavia.psrv.repo.InstalledDistrib;

import java.util.Objects;

/**
 * Change of the installed distribution: updated when the next one differs by id or version, deleted when none is left.
 */
public class DistribDelta {
    private final InstalledDistrib prev, next;

    public DistribDelta(InstalledDistrib prev, InstalledDistrib next) {
        this.prev = prev;
        this.next = next;
    }

    public boolean isUpdated() {
        return next != null && (prev == null || !Objects.equals(prev.getId(), next.getId()) || !Objects.equals(prev.getVersion(), next.getVersion()));
    }

    public boolean isDeleted() {
        return prev != null && next == null;
    }

    public String getDistributionId() {
        return next != null ? next.getId() : prev != null ? prev.getId() : null;
    }

    public String getNewVersion() {
        return next == null ? null : next.getVersion();
    }
}
