/*
 * Remembers which distribution state was last resolved, so that repeated calls to ensureResolved
 * resolve again only when that state changes. The state is captured as a Stamp: the set of package
 * names in the distribution plus its hash. A version change that leaves both the names and the
 * hash the same does not cause a new resolution.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class CachedResolver {

    /**
     * Stamp of the last resolution that returned normally; it stays null until the first one does.
     */
    private Stamp lastStamp;

    static class Stamp {
        final Set<String> packageNames;
        final String hash;

        public Stamp(Set<String> packageNames, String hash) {
            this.packageNames = packageNames;
            this.hash = hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Stamp stamp = (Stamp) o;
            return Objects.equals(packageNames, stamp.packageNames) &&
                    Objects.equals(hash, stamp.hash);
        }

        @Override
        public int hashCode() {
            return Objects.hash(packageNames, hash);
        }
    }

    /**
     * Synchronized, so two callers never resolve at once and the compare-and-store on lastStamp
     * cannot interleave.
     */
    public synchronized void ensureResolved(ModuleResolverImpl modResolver, Distribution dis) {
        if (modResolver.shouldSkipIvyOperations()) {
            return;
        }
        if (dis == null) {
            return;
        }
        Stamp stamp = toStamp(dis);
        if (Objects.equals(lastStamp, stamp)) {
            return;
        }
        // lastStamp is set only after this returns, so if resolution throws, the stamp keeps its
        // old value and the next call tries again.
        modResolver.ensureProperlyResolved(ActivityManager.DUMMY, dis.getPackages(), dis);
        lastStamp = stamp;
    }

    @NotNull
    private Stamp toStamp(Distribution dis) {
        Set<String> names = dis.getPackages().stream().map(VersionedPackage::getName).collect(Collectors.toSet());
        return new Stamp(names, dis.getHash());
    }
}
