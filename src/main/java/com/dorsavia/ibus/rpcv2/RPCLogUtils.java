/*
 * Formats debug lines for RPC calls, their results and their failures on one shared logger,
 * returning early before any string is built when debug is off. A call line reads like "1 -> 2:
 * invoke a.B#m(x, y) on obj": peers, interface, method name, arguments joined by commas, then the
 * target.
 */
package com.dorsavia.ibus.rpcv2;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.lang.reflect.Method;

public class RPCLogUtils {
	
	private final static Log RPC_LOG = Logging.get("com.dorsavia.ibus.rpcv2.RPC");
	
	public static void log(int callerPeer, int calledPeer, String ifc,
			Method meth, Object[] args, Object obj) {
		if (!RPC_LOG.isDebugEnabled()) {
			return;
		}
        StringBuilder b = new StringBuilder(128);
        b.append(callerPeer).append(" -> ").append(calledPeer).append(": invoke ").append(ifc).append('#')
                .append(meth.getName()).append('(');
        // A null or empty argument array gives empty parentheses.
        if (args != null && args.length > 0) {
            b.append(args[0]);
            for (int i = 1; i < args.length; i++) {
                b.append(", ").append(args[i]);
            }
        }
        b.append(") on ").append(obj);
        RPC_LOG.debug(b.toString());
	}

	public static void logResult(int callerPeer, int calledPeer, Method method, Object res) {
		if (!RPC_LOG.isDebugEnabled()) {
			return;
		}
        StringBuilder b = new StringBuilder(128);
        b.append(callerPeer).append(" -> ").append(calledPeer).append(": ")
           .append(method.getName()).append(" returned ").append(res);
        RPC_LOG.debug(b.toString());
	}
	
	public static void logFailure(int callerPeer, int calledPeer, Method method, Throwable t) {
		if (!RPC_LOG.isDebugEnabled()) {
			return;
		}
        StringBuilder b = new StringBuilder(128);
        b.append(callerPeer).append(" -> ").append(calledPeer).append(": ")
           .append(method.getName()).append(" failed due to ").append(t.getMessage());
        RPC_LOG.debug(b.toString());
	}
}
