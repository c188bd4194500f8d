/*
 * Caches one generator per realm and instance id pair, keyed as "realm:instanceId", so repeated
 * calls with the same pair share one counter.
 */
package com.dorsavia.soa.util.idgen;

import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.SOAContextImpl;

import java.util.concurrent.ConcurrentHashMap;

public class LongIdGeneratorFactoryImpl extends AbstractAPI<LongIdGeneratorFactory> implements LongIdGeneratorFactory {
	
	private final ConcurrentHashMap<String, LongIdGenerator> generators = new ConcurrentHashMap<>();
	
	public LongIdGeneratorFactoryImpl(SOAContext soa) {
		super(soa, LongIdGeneratorFactory.class);
	}

	@Override
	public LongIdGenerator getGenerator(String realm, int instanceId) {
		// The context must be a SOAContextImpl, otherwise the cast throws ClassCastException
		// inside computeIfAbsent.
		return generators.computeIfAbsent(realm + ':' + instanceId, r -> new LongIdGeneratorImpl2((SOAContextImpl) ctx, instanceId));
	}
	
}
