/*
 * Builds a server-scope suggestion carrying the running and latest versions. Its key is the type
 * plus the latest version, and it gets the permission CONFIG_PSRV.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.hint.tool.Hint;

public class PsrvOutOfDateHint extends Hint {

    public PsrvOutOfDateHint(String current, String latest) {
        super(Type.PSRV_VERSION, Scope.SERVER, Type.PSRV_VERSION + "-" + latest, Severity.SUGGESTION);
        put("currentVersion", current);
        put("latestVersion", latest);
        setPermission("CONFIG_PSRV");
    }
}
