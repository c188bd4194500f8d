/*
 * Performance settings for one service, cached in an AppContext.
 */
package com.dorsavia.perf;

import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;

public interface PerfProfile {
    /**
     * Returns the context's profile for this service name, creating it through
     * PerfProfileImpl.createProfile only on first request.
     */
    static PerfProfile     get(AppContext ctx, Service service){
        return ctx.getOrCreate(PerfProfile.class, service.name(), ()->PerfProfileImpl.createProfile(AppContextUtils.nonNull(ctx), service));
    }
    boolean     isDefault();

    Service     getService();

    boolean     usePolling();

    long        getMinPollingNano();

    long        getMaxPollingNano();
    
    enum Service{
        DEFAULT,
        LOGGING,
        FFS,
        SOA,
        IMC,
        USS
    }
}
