/*
 * Boot-scope warning with no data, whose id is fixed to the PSRV_STARTING type's string.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class PsrvNotUpHint extends Hint {
    public PsrvNotUpHint () {
        super(Type.PSRV_STARTING, Scope.BOOT, Type.PSRV_STARTING.toString(), Severity.WARNING);
    }
}
