/*
 * Builds an environment-scope warning carrying a process id and a version. Its key is the type
 * plus the process id, so there is one key per process whatever the version.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class RedundantDistribVersionHint extends Hint {

    public RedundantDistribVersionHint(com.dorsavia.psrv.repo.Process process, String version) {
        super(Type.REDUNDANT_DISTRIB_VERSION, Scope.ENVIRONMENT, Type.REDUNDANT_DISTRIB_VERSION + "-" + process.getId(), Severity.WARNING);
        put("processId", process.getId());
        put("version", version);
    }
}
