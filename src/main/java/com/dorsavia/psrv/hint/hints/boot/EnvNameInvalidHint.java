/*
 * Builds a boot-scope blocker with no data, keyed by the bare type name.
 */
package com.dorsavia.psrv.hint.hints.boot;

import com.dorsavia.psrv.hint.tool.Hint;

public class EnvNameInvalidHint extends Hint {

    public EnvNameInvalidHint() {
        super(Type.ENV_NAME_INVALID, Scope.BOOT, Type.ENV_NAME_INVALID.toString(), Severity.BLOCKER);
    }
}
