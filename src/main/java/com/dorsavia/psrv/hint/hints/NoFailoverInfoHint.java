/*
 * Environment suggestion with no data, whose id is the type's string form, so it always has the
 * same id.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class NoFailoverInfoHint extends Hint {
    public NoFailoverInfoHint () {
        super(Type.NO_FAIL_OVER_INFO, Scope.ENVIRONMENT, Type.NO_FAIL_OVER_INFO.toString(), Severity.SUGGESTION);
    }
}
