/*
 * Pins dependencies to the versions fixed by a distribution's version locks, which are fetched per
 * package id and keyed by organisation. Every entry point taking a Distribution returns its input
 * unchanged when that distribution is null, and the single-dependency core returns the same object
 * when no lock applies or the lock already matches.
 */
package com.dorsavia.psrv.depman;

import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.VersionLock;
import com.dorsavia.psrv.util.ivy.BasicDependency;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class LockUtil {
    public static Dependency lockVersions(Distribution dis, String packageId, Dependency dep) {
        if (dis != null) {
            return lockVersions(dep, dis.getVersionLockMap(packageId));
        } else {
            return dep;
        }
    }

    public static Dependency lockVersion(Distribution dis, Dependency dep) {
        if (dep == null) {
            return null;
        }
        if (dis != null) {
            Map<String, VersionLock> lockMap = dis.getVersionLockMap(null);
            return lockVersions(dep, lockMap);
        } else {
            return dep;
        }
    }

    public static Dependency lockVersion(Distribution dis, String packageId, Dependency dep) {
        if (dep == null) {
            return null;
        }
        if (dis != null) {
            Map<String, VersionLock> lockMap = dis.getVersionLockMap(packageId);
            return lockVersions(dep, lockMap);
        } else {
            return dep;
        }
    }

    /**
     * Returns a new list in input order, each element locked against one shared lock map.
     */
    public static Collection<Dependency> lockVersions(Distribution dis, String packageId, Collection<Dependency> dep) {
        if (dep == null) {
            return null;
        }
        if (dis != null) {
            Map<String, VersionLock> lockMap = dis.getVersionLockMap(packageId);
            ArrayList<Dependency> res = new ArrayList<>(dep.size());
            for (Dependency d : dep) {
                res.add(lockVersions(d, lockMap));
            }
            return res;
        } else {
            return dep;
        }
    }

    /**
     * A rewritten dependency keeps org, name and conf, and its path has every occurrence of the
     * old revision text replaced. Example: revision 1.2 locked to 1.3 turns a path ending
     * foo-1.2.jar into one ending foo-1.3.jar.
     */
    public static Dependency lockVersions(Dependency dep, Map<String, VersionLock> locks) {
        if (dep == null) {
            return null;
        }
        VersionLock lock = locks.get(dep.getOrg());
        String rev = dep.getRevision();
        if (lock != null && !lock.getVersion().equals(rev)) {
            BasicDependency newDep = new BasicDependency(dep.getOrg(), dep.getName(), lock.getVersion(), dep.getConf());
            if (dep.getPath() != null) {
                newDep.setPath(dep.getPath().replace(rev, lock.getVersion()));
            }
            return newDep;
        } else {
            return dep;
        }
    }

    public static Dependency lockVersions(Distribution dis, ModuleInstance mi) {
        if (mi == null) {
            return null;
        }
        return lockVersions(dis, mi.getPackageId(), mi.getModuleDependency());
    }
}
