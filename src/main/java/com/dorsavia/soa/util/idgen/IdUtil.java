/*
 * Defines the bit layout of 64-bit ids and extracts each field from one: connect time in bits
 * 0-13, session id in 14-23, instance id in 24-33 and counter in 34-63, filling all 64 bits.
 */
package com.dorsavia.soa.util.idgen;

public class IdUtil {
	
	public static final int CONNECT_TIME_BITS = 14;
	public static final int SESSION_ID_BITS = 10;
	public static final int INSTANCE_ID_BITS = 10;
	public static final int COUNTER_BITS = 30;
	
	public static final int CONNECT_TIME_OFFSET		= 0;
	public static final int SESSION_ID_OFFSET		= CONNECT_TIME_BITS;
	public static final int INSTANCE_ID_OFFSET		= SESSION_ID_OFFSET + SESSION_ID_BITS;
	public static final int COUNTER_OFFSET			= INSTANCE_ID_OFFSET + INSTANCE_ID_BITS;
	
	public static final long CONNECT_TIME_MASK 		= (1 << CONNECT_TIME_BITS) - 1;
	public static final int SESSION_ID_MASK 		= (1 << SESSION_ID_BITS) - 1;
	public static final int INSTANCE_ID_MASK		= (1 << INSTANCE_ID_BITS) - 1;
	public static final long COUNTER_MASK			= (1 << COUNTER_BITS) - 1;
	
	private static final long PRECISION_MILLIS = 1924804L;
	
	/**
	 * Accepts 1 to 1023; zero is rejected.
	 */
	public static boolean isInstanceIdValid(int instanceId) {
		return instanceId > 0 && instanceId <= INSTANCE_ID_MASK;
	}

	public static long getConnectTime() {
		// Current time divided by PRECISION_MILLIS, keeping the low 14 bits, so the value wraps
		// after 16384 periods.
		return (System.currentTimeMillis() / PRECISION_MILLIS) & CONNECT_TIME_MASK;
	}
	
	public static long extractConnectTime(long id) {
		return (id >> CONNECT_TIME_OFFSET) & CONNECT_TIME_MASK;
	}
	
	public static int extractSessionId(long id) {
		return (int) ((id >> SESSION_ID_OFFSET) & SESSION_ID_MASK);
	}
	
	public static int extractInstanceId(long id) {
		return (int) ((id >> INSTANCE_ID_OFFSET) & INSTANCE_ID_MASK);
	}
	
	public static long extractCounter(long id) {
		return (int) ((id >> COUNTER_OFFSET) & COUNTER_MASK);
	}
	
	/**
	 * Example: 17263788035 is 1<<34 | 5<<24 | 2<<14 | 3 and prints connectTime=3 sessionId=2
	 * instanceId=5 counter=1.
	 */
	public static String debugOrderId(long id) {
		return String.format("connectTime=%s sessionId=%d instanceId=%s counter=%s",
				extractConnectTime(id),
				extractSessionId(id),
				extractInstanceId(id),
				extractCounter(id));
	}
	
	public static void main(String[] args) {
		// Each argument must be a decimal long, otherwise Long.parseLong throws.
		for (String s : args)
			System.out.println(s + " = " + debugOrderId(Long.parseLong(s)));
	}
}
