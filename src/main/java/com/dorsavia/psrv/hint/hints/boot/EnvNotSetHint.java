/*
 * Builds a boot-scope blocker with no data, keyed by its type name.
 */
package com.dorsavia.psrv.hint.hints.boot;

import com.dorsavia.psrv.hint.tool.Hint;

public class EnvNotSetHint extends Hint {

    public EnvNotSetHint() {
        super(Type.ENV_NOT_SET, Scope.BOOT, Type.ENV_NOT_SET.toString(), Severity.BLOCKER);
    }
}
