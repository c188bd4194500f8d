/*
 * Walks the after hosts to collect each one that is new or changed, then walks the before hosts to
 * collect the ids missing afterwards.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HostsDelta {
    private final List<HostDelta> updated = new ArrayList<>();
    private final List<String> deleted = new ArrayList<>();

    HostsDelta(Environment before, Environment after) {
        Collection<Host> hosts = after.getHosts();
        HostDelta diff;
        for (Host host : hosts) {
            // A lookup with false can return null for an unknown id, and HostDelta then treats the
            // host as new.
            Host hp = before.getHostById(host.getId(), false);
            diff = new HostDelta(hp, host);
            if (diff.isChanged()) {
                updated.add(diff);
            }
        }
        for (Host hp : before.getHosts()) {
            if (after.getHostById(hp.getId(), false) == null) {
                // Only the id is kept for a removed host, not a HostDelta.
                deleted.add(hp.getId());
            }
        }
    }

    public boolean isChanged() {
        return !updated.isEmpty() || !deleted.isEmpty();
    }

    public List<HostDelta> getUpdated() {
        return updated;
    }

    public List<String> getDeleted() {
        return deleted;
    }
}
