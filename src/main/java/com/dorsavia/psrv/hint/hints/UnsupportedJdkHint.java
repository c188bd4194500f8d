/*
 * Builds an environment-scope warning keyed by the data's toString and filled from that object
 * through putPojo.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class UnsupportedJdkHint extends Hint {

    public UnsupportedJdkHint(InvalidJdk data) {
        super(Type.UNSUPPORTED_JDK, Scope.ENVIRONMENT, data.toString(), Severity.WARNING);
        putPojo(data);
    }
}
