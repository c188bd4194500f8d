package com.dorsavia.soa.util.idgen;

import com.dorsavia.soa.impl.SOAContextImpl;

import java.util.concurrent.atomic.AtomicLong;

import static com.dorsavia.soa.util.idgen.IdUtil.*;

/**
 * The logical structure of these 64-bit ids is as follows:
 * 
 * 	connectTime:	14 bits
 * 	sessionId:		10 bits
 * 	instanceId:		10 bits		the user will specify that one value and it must be between 1 and 1023
 * 	counter:		30 bits		initialized with 0 at bootstrap
 *
 */
public class LongIdGeneratorImpl2 implements LongIdGenerator {

	private final long idBase;
	private final AtomicLong counter = new AtomicLong();
	
	/**
	 * @param instanceId	must be a different positive integer for each instance of the system.
	 */
	public LongIdGeneratorImpl2(SOAContextImpl ctx, int instanceId) {
		// Fixed at construction. Each field is masked so that it cannot spill into its neighbour,
		// e.g. instanceId 1024 masks to 0.
		idBase = shiftValue(instanceId, INSTANCE_ID_MASK, INSTANCE_ID_OFFSET) |
				shiftValue(ctx.getSessionId(), SESSION_ID_MASK, SESSION_ID_OFFSET) |
				shiftValue(ctx.getConnectTime(), CONNECT_TIME_MASK, CONNECT_TIME_OFFSET);
	}
	

	private static long shiftValue(long val, long mask, int shift) {
		return (val & mask) << shift;
	}


	@Override
	public long generateId() {
		// The first id has counter 1. After 2^30 - 1 ids the counter wraps to 0. Counters from
		// 2^29 upward set bit 63, so those ids are negative.
		return ((counter.incrementAndGet() & COUNTER_MASK) << COUNTER_OFFSET) | idBase;
	}
	
}
