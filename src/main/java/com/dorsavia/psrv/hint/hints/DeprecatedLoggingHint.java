/*
 * Environment warning for one process, with id made of the type, a dash and the process id; it
 * holds the process id and the hasFile and hasSysProps flags as given.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.Process;

public class DeprecatedLoggingHint extends Hint {
    public DeprecatedLoggingHint (Process process, boolean hasFile, boolean hasSysProps) {
        super(Type.DEPRECATED_LOGGING, Scope.ENVIRONMENT, Type.DEPRECATED_LOGGING + "-" + process.getId(), Severity.WARNING);
        put("processId", process.getId());
        put("hasFile", hasFile);
        put("hasSysProps", hasSysProps);
    }
}
