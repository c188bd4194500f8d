/*
 * Blocker-level environment hint for one process, recording the process's release next to the
 * distribution release passed in; the id is the type, a dash and the process id.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.Process;

public class DifferentReleaseInProcessHint extends Hint {
    public DifferentReleaseInProcessHint (Process process, String release, String distRelease) {
        super(Type.DIFFERENT_RELEASE_IN_PROCESS, Scope.ENVIRONMENT, Type.DIFFERENT_RELEASE_IN_PROCESS + "-" + process.getId(), Severity.BLOCKER);

        this.put("processId", process.getId());
        this.put("processRelease", release);
        this.put("distRelease", distRelease);
    }
}
