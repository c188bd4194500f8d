/*
 * Environment blocker of type INCOMPATIBLE_EXT whose id is the extension id itself, carrying no
 * extra data.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class ExtensionDependencyMissing extends Hint {
    public ExtensionDependencyMissing (String extId) {
        super(Type.INCOMPATIBLE_EXT, Scope.ENVIRONMENT, extId, Severity.BLOCKER);
    }
}
