/*
 * Keeps the single TraceProvider for a context. The first provider registered becomes the active
 * one. Each later registration merges its Config into the first provider's Config instead of
 * replacing it. Tracing counts as enabled as soon as any provider is registered.
 */
package com.dorsavia.trace.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.trace.TraceAPI;
import com.dorsavia.trace.TraceProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;

public class TraceAPIImpl extends AbstractAPI<TraceAPI> implements TraceAPI {

    private TraceProvider provider;

    public TraceAPIImpl(SOAContext ctx) {
        super(ctx, TraceAPI.class);
    }

    @Override
    public boolean isTracingEnabled() {
        return provider != null;
    }

    @Override
    public TraceProvider getProvider() {
        return provider;
    }

    @Override
    public synchronized void registerProvider(TraceProvider provider) {
        // Later providers never become the active one; only their settings survive, folded into
        // the current provider's Config.
        if (this.provider != null) {
            unionConfig(this.provider.getConfig(), provider.getConfig());
        } else {
            this.provider = provider;
        }
    }

    /**
     * For each property of cfg2, the value is copied when cfg1 lacks it. Otherwise both values are
     * split on commas and stored as their union, so "a,b" and "b,c" give a, b and c once each. The
     * order follows HashSet iteration, not the input order.
     */
    private void unionConfig(Config cfg1, Config cfg2) {
        for (String propertyName : cfg2.propertyNames()) {
            String value1 = cfg1.getString(propertyName);
            String value2 = cfg2.getString(propertyName);
            if (Objects.isNull(value1)) {
                cfg1.set(propertyName, value2);
            } else {
                HashSet<String> set1 = new HashSet<>(Arrays.asList(value1.split(",")));
                HashSet<String> set2 = new HashSet<>(Arrays.asList(value2.split(",")));
                set1.addAll(set2);
                cfg1.set(propertyName, String.join(",", set1));
            }
        }
    }
}
