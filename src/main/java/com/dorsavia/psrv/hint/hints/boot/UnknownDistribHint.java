/*
 * Builds a boot-scope blocker for an installed distribution that cannot be resolved. It stores the
 * installed id and version, a suggested replacement version that may be null, and the known
 * versions. The key is the bare type name.
 */
package com.dorsavia.psrv.hint.hints.boot;

import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.InstalledDistrib;

import java.util.Collection;

public class UnknownDistribHint extends Hint {

    public UnknownDistribHint(InstalledDistrib dist, String suggestedVersion, Collection<String> versions) {
        super(Type.UNKNOWN_DISTRIB, Scope.BOOT, Type.UNKNOWN_DISTRIB.toString(), Severity.BLOCKER);
        put("distributionId", dist.getId());
        put("distributionVersion", dist.getVersion());
        put("suggestedVersion", suggestedVersion);
        put("versions", versions);
    }
}
