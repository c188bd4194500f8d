/*
 * Builds a boot-scope blocker for a distribution that needs a newer server. It stores the
 * distribution id and version, the server version the distribution requires, and the running
 * server's logical version. The key is the bare type name.
 */
package com.dorsavia.psrv.hint.hints.boot;

import com.dorsavia.psrv.PsrvVersion;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.Distribution;

public class IncompatibleDistributionHint extends Hint {

    public IncompatibleDistributionHint(String distId, Distribution dist, PsrvVersion version) {
        super(Type.INCOMPATIBLE_DISTRIB, Scope.BOOT, Type.INCOMPATIBLE_DISTRIB.toString(), Severity.BLOCKER);
        put("distributionId", distId);
        put("distributionVersion", dist.getVersion());
        put("requiredPsrvVersion", dist.getRequiredPsrvVersion());
        put("actualPsrvVersion", version.getLogicalVersion());
    }
}
