/*
 * Environment warning for a process group whose versioned package supplies the description; the id
 * is the type directly followed by the group id, with no separator.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.VersionedPackage;

public class DeprecatedPackageHint extends Hint {
    public DeprecatedPackageHint (ProcessGroup grp, VersionedPackage pkg) {
        super(Type.DEPRECATED_PACKAGE, Scope.ENVIRONMENT, Type.DEPRECATED_PACKAGE + grp.getId(), Severity.WARNING);
        put("packageId", grp.getPackageId());
        put("description", pkg.getDescription());
    }
}
