/*
 * Builds a boot-scope blocker listing resolution errors with an optional distribution id and
 * suggested version. The key is the bare type name, so every instance has the same key.
 */
package com.dorsavia.psrv.hint.hints.boot;

import com.dorsavia.psrv.hint.tool.Hint;

import java.util.List;

public class BrokenDistribHint extends Hint {

    public BrokenDistribHint(String distId, String suggestedVersion, List<String> errors) {
        super(Type.BROKEN_DISTRIB, Scope.BOOT, Type.BROKEN_DISTRIB.toString(), Severity.BLOCKER);
        put("distributionId", distId);
        put("suggestedVersion", suggestedVersion);
        put("errors", errors);
    }
}
