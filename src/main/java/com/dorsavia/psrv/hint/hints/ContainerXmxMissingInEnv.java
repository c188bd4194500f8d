/*
 * Environment warning tied to one process, with id "env-xmx-missing-" plus the process id, holding
 * the process's id and name as hint data.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.Process;

public class ContainerXmxMissingInEnv extends Hint {

    public ContainerXmxMissingInEnv (Process process) {
        super(Type.XMX_MISSING, Scope.ENVIRONMENT, "env-xmx-missing-" + process.getId(), Severity.WARNING);

        put("processId", process.getId());
        put("processName", process.getName());
    }


}
