/*
 * Config builder that creates a ResourceFinderImpl named after the config entry, waits for its
 * ready signal, then registers it with the SOA context. The returned promise follows that
 * registration.
 */
package com.dorsavia.soa.resfind.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.config.AbstractConfigBuilder;
import com.dorsavia.soa.config.OpaqueConfig;

public class RFBuilder extends AbstractConfigBuilder
{
	public RFBuilder(SOAContext context)
	{
		super(context);
	}

	@Override
	public Promise<?> build(OpaqueConfig config) throws Exception
	{
		return new ResourceFinderImpl(ctx, config.getName())
				.onReady()
				.thenApply(s -> (ResourceFinderImpl) s)
				.thenCompose(s -> ctx.registerService(s));
	}
}
