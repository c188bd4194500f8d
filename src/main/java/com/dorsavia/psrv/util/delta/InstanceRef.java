/*
 * Carries an instance and its process before and after a change, and exposes their ids and names.
 * The before side may be null for a new instance.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.psrv.repo.ModuleInstance;

public class InstanceRef {
    private final com.dorsavia.psrv.repo.Process processBefore, processAfter;
    private final ModuleInstance before, after;

    public InstanceRef(com.dorsavia.psrv.repo.Process processBefore,
            com.dorsavia.psrv.repo.Process processAfter, ModuleInstance before, ModuleInstance after) {
        this.processBefore = processBefore;
        this.processAfter = processAfter;
        this.before = before;
        this.after = after;
    }

    public String getId() {
        return after.getId();
    }

    public String getNameBefore() {
        return before.getName();
    }

    public String getName() {
        return after.getName();
    }

    public String getModule() {
        return after.getModuleDependency().getName();
    }

    public String getProcessName() {
        // Null when the after process is not a container type.
        return processAfter.getType().isContainer() ? processAfter.getName() : null;
    }

    public String getProcessNameBefore() {
        return processBefore == null ? null : processBefore.getName();
    }

    public String getGroupId() {
        return processAfter.getGroupId();
    }

    public String getIdBefore() {
        // Falls back to the after id when there is no before instance.
        return before == null ? after.getId() : before.getId();
    }
}
