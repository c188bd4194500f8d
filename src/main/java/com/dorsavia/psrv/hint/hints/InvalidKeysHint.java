/*
 * Environment warning with the fixed id "invalid-keys" and no data.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class InvalidKeysHint extends Hint {
    public InvalidKeysHint () {
        super(Type.INVALID_KEYS, Scope.ENVIRONMENT, "invalid-keys", Severity.WARNING);
    }
}
