/*
 * Supplies a process's module schedule entries, looked up by process ID.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.psrv.repo.ScheduleInfo;

import java.util.List;

public interface ModuleScheduleCollector {
    List<ScheduleInfo> getModuleScheduleInfos(String processId);
}
