/*
 * Exposes a versioned extension's id, version, type and distribution version, along with its
 * module, version locks and conflicts.
 */
package com.dorsavia.psrv.repo;

import java.util.List;

public interface VersionedExtension {

    String getId();

    String getVersion();

    String getType();

    String getDistribVersion();

    VersionedModule getModule();

    List<VersionLock> getVersionLocks();

    ExtConflicts getConflicts();
}
