package com.dorsavia.ibus.clt;

public class RPCUtil {
	private final static ThreadLocal<Integer> rpcCaller = new ThreadLocal<Integer>();

	static void setRPCCallerId(int peer) {
		rpcCaller.set(peer);
	}

	/**
	 * Get id of peer that called this method, RPC style.
	 * 
	 * @return peer id
	 * @throws RuntimeException
	 *             if not within a RPC call.
	 */
	public static int getRPCCallerId() {
		Integer id = rpcCaller.get();
		if (id == null) throw new RuntimeException("Not within a RPC call");
		return id.intValue();
	}
}
