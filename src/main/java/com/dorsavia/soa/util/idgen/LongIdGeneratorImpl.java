/*
 * Builds each id from an atomic counter shifted left 32 bits, ORed with the context's seed; the
 * first id is 1<<32 | seed.
 */
package com.dorsavia.soa.util.idgen;

import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.SOAContextImpl;

import java.util.concurrent.atomic.AtomicLong;

public class LongIdGeneratorImpl implements LongIdGenerator {
	
	private final AtomicLong counter = new AtomicLong();
	private final SOAContextImpl ctx;
	
	public LongIdGeneratorImpl(SOAContext soa) {
		ctx = (SOAContextImpl) soa;
	}

	@Override
	public long generateId() {
		return (counter.incrementAndGet() << 32) | ctx.getSeed();
	}

	
}
