/*
 * Environment blocker for a process whose port clashes with another id on a host; the id holds
 * only the process id, so different ports or other ids for one process share one id.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.Process;

public class ProcessPortConflictHint extends Hint {
    public ProcessPortConflictHint (Process process, String hostId, String otherId, int port) {
        super(Type.PORT_CONFLICT, Scope.ENVIRONMENT, Type.PORT_CONFLICT + "-" + process.getId(), Severity.BLOCKER);

        this.put("processId", process.getId());
        this.put("otherId", otherId);
        this.put("hostId", hostId);
        this.put("port", port);
    }
}
