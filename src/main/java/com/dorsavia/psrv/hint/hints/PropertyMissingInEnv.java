/*
 * Environment blocker listing a package's unset properties; the id is "env-pty-missing-" plus the
 * package id, one per package.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.psrv.hint.tool.Hint;

import java.util.List;

public class PropertyMissingInEnv extends Hint {
    public PropertyMissingInEnv (List<Property<?>> unset, String packageId) {
        super(Type.ENV_PROPERTY_MISSING, Scope.ENVIRONMENT, "env-pty-missing-" + packageId, Severity.BLOCKER);
        this.put("missing", unset);
        this.put("packageId", packageId);
    }
}
