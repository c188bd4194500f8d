/*
 * Read-only view of an extension: its identity, versions, module, version locks and any computed
 * conflicts.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

public interface Extension {
    String getId();
    String getVersion();
    Set<VersionedExtension> getVersions();
    String getType();
    String getDistribVersion();
    VersionedModule getModule();
    List<VersionLock> getVersionLocks();
    ExtConflicts getConflicts();
    /**
     * Serialized to JSON as "hasConflicts"; it is true exactly when getConflicts returns non-null.
     */
    @JsonProperty("hasConflicts")
    default boolean hasConflicts() {return getConflicts()!=null;}
}
