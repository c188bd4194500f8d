/*
 * Turns calls on a dynamic proxy into RPC messages for the object an RPCWrapper names on a remote
 * bus. invoke checks the wrapper's state, finds the MethodInfo, writes the object id followed by
 * the serialized call, and either waits for and decodes a reply or sends one way and returns null.
 * dispose asks the remote bus to free the reference.
 */
package com.dorsavia.ibus.rpcv2;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.clt.sysreq.CltSysReq;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;
import com.dorsavia.util.Dispose;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Invocation handler that will dispatch local call on remote invocation call
 * with same signature.
 */
public class RPCProxy implements InvocationHandler {
    private final RPCWrapper<?> obj;
    private final AbstractClient bus;
    private final int remoteBusId;
    private volatile boolean disposed;

    public RPCProxy(AbstractClient bus, RPCWrapper<?> object) {
        this.bus = bus;
        this.obj = object;
        this.remoteBusId = object.getBusId();
        disposed = false;
    }

    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
    	obj.checkState();
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	MethodInfo mi = obj.getRPC().getMethodInfo(method);
    	// The object id comes first so the receiver can find the wrapper before reading the method
    	// id.
    	IO.writeInt(out, obj.getId());
		if (mi == null) {
            // Methods with no MethodInfo, such as those inherited from Object, only handle
            // toString; any other one throws.
            return specialInvoke(method, args);
		}
    	RPCLogUtils.log(bus.getId(), remoteBusId, obj.getIfcName(), method, args, obj);
		// Non-basic methods first register their arguments with the pool for the remote bus.
		if (!mi.isBasic()) {
			mi.addArgsToPool(bus, remoteBusId, args);
		}
   		mi.serializeCall(bus, out, args);
		
		// Sync methods block until sendCltSysReq returns the reply bytes, which MethodInfo decodes
		// into the return value.
		if (mi.isSync()) {
			byte[] resp = bus.sendCltSysReq(CltSysReq.INVOKE_RPC, remoteBusId, out.toByteArray());
			Object res = mi.decodeReturnValue(resp, bus);
			RPCLogUtils.logResult(remoteBusId, bus.getId(), method, res);
			return res;
		} else {
 			bus.sendCltSys(CltSysReq.INVOKE_RPC, remoteBusId, out.toByteArray());
 			RPCLogUtils.logResult(remoteBusId, bus.getId(), method, "null (async method)");
			return null;
		}
    }

    private Object specialInvoke(Method method, Object[] args) {
        if (method.getName().equals("toString")) {
            return "<Proxy-" + obj.getIfcName() + '@' + obj.getId() + '>';
        }
        throw new RuntimeException("Special method not handled: " + method);
    }

    public AbstractClient getBus() {
        return bus;
    }

    public void dispose() throws Exception {
        // A call that sees the flag already set returns without sending anything.
        if (disposed) {
            return;
        }
        disposed = true;
        // When the bus is disconnected nothing is sent; otherwise the 4-byte payload is the object
        // id alone.
        if (bus.isConnected()) {
	        byte[] buf = new byte[4];
	        BAIO.writeInt(obj.getId(), buf, 0);
	        bus.sendCltSys(CltSysReq.FREE_REF, remoteBusId, buf);
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
    	Dispose.dispose(this);
    }
}
