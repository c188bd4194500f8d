/*
 * Declares dependency resolution that maps string keys to lists of results, built from
 * configurations, modules, version locks and a release type. A default overload takes the locks
 * and type from a distribution, and OFFLINE throws on every call.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ReleaseType;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.util.notif.ActivityManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface OnlineDepManager {
    Map<String, List<DependencyResult>> resolve(ActivityManager act,
            Collection<DepMultiConf> multiConfs,
            Collection<DepVersionedModule> modules,
            Collection<VersionLock> locks,
            ReleaseType releaseType);

    default Map<String, List<DependencyResult>> resolve(ActivityManager act,
            Collection<DepMultiConf> multiConfs,
            Collection<DepVersionedModule> modules,
            Distribution dis) {
        // A null distribution means no locks and the PREVIEW release type.
        Collection<VersionLock> locks = dis == null ? null : dis.getVersionLocks();
        return resolve(act, multiConfs, modules, locks,
                dis == null ? ReleaseType.PREVIEW : dis.getType());
    }

    OnlineDepManager OFFLINE = (act, multiConfs, modules, locks, releaseType) -> {
        throw new IllegalStateException("No gradle operations allowed");
    };
}
