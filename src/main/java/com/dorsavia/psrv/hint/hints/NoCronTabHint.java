/*
 * Server-scope suggestion holding a reason and tagged with the CONFIG_PSRV permission; its id is
 * the START_SCRIPT type's string.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class NoCronTabHint extends Hint {
    public NoCronTabHint (String reason) {
        super(Type.START_SCRIPT, Scope.SERVER, Type.START_SCRIPT.toString(), Severity.SUGGESTION);

        put("reason", reason);
        setPermission("CONFIG_PSRV");
    }
}
