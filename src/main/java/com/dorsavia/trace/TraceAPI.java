/*
 * Gives access to the tracing service of an SOAContext. get fetches the TraceAPI registered in the
 * context, or adds one. The injectTracing methods copy the registered provider's settings into a
 * Properties or Config destination, but only when the caller names that same provider.
 */
package com.dorsavia.trace;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.API;
import com.dorsavia.soa.SOAContext;

import java.util.Properties;

public interface TraceAPI extends API<TraceAPI> {

    static TraceAPI get(SOAContext ctx) {
        return ctx.getOrAddAPI(TraceAPI.class);
    }

    boolean isTracingEnabled();

    TraceProvider getProvider();

    void registerProvider(TraceProvider provider);

    default void injectTracing(String providerName, Properties destination) {
        // The && short-circuit means getProvider() is asked for its name only when tracing is
        // enabled. A mismatched providerName leaves destination untouched.
        if (isTracingEnabled() && getProvider().getName().equals(providerName)) {
            getProvider().injectProperties(destination);
        }
    }

    default void injectTracing(String providerName, Config destination) {
        if (isTracingEnabled() && getProvider().getName().equals(providerName)) {
            getProvider().injectConfig(destination);
        }
    }

}
