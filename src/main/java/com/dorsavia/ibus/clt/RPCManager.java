/*
 * Turns incoming peer messages into reflective calls on a target object through one interface.
 * Each payload holds a method name string followed by a serialized argument array. Methods are
 * looked up by name in a table built from the interface, falling back to a search by argument
 * classes when the name is overloaded or absent. The result or thrown error is sent back under the
 * request id, while one-way data with id -1 gets no reply. The caller's peer id is set on the bus
 * for the duration of the call.
 */
package com.dorsavia.ibus.clt;

import com.dorsavia.ibus.P2PListener;
import com.dorsavia.io.IO;
import com.dorsavia.io.Serialization;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Check;
import com.dorsavia.util.ReflectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * RPC manager, converts method call to a Java call.
 * 
 */
public class RPCManager implements P2PListener {
	private static final Log log = Logging.get(RPCManager.class);
	private final Object obj;
	private final Class<?> ifc;
	private final AbstractClient bus;
	private final Map<String, MethodManager> methods;

	public RPCManager(Object obj, AbstractClient bus) {
		// guessInterface rejects classes with more than one interface, and with none, ifc[0]
		// throws ArrayIndexOutOfBoundsException.
		this(obj, guessInterface(obj), bus);
	}

	public <I, C extends I> RPCManager(C obj, Class<I> ifc, AbstractClient bus) {
		this.obj = Check.notNull("object", obj);
		this.bus = Check.notNull("bus client", bus);
		this.ifc = ifc;
		this.methods = initMethods(ifc);
	}

	public void onData(int peerId, byte[] data, int off, int len, boolean isCopy) throws Exception {
		// A request id of -1 marks one-way data, so onRequest never replies to it.
		onRequest(-1, peerId, data, off, len, isCopy);
	}

	/** {@inheritDoc} */
	public void onRequest(int reqId, int peerId, byte[] data, int off, int len, boolean isCopy) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data, off, len);
		String method = IO.readString(in);
		// The read order must mirror the sender: first the name string, then the argument array.
		Object[] args = (Object[]) Serialization.deserialize(in);

		MethodManager mm = methods.get(method);
		if (mm == null) {
			try {
				// Overloaded names are stored as null, so they always come here to be resolved by
				// argument classes.
				mm = guessMethod(method, args);
			} catch (RuntimeException e) {
				// findMethod throws when no method fits: replied below as NoSuchMethodException
			}
		}
		if (log.isDebugEnabled()) log.debug("RPC call req=%d peer=%d: %s %s", reqId, peerId, method, args == null
			? "[no arguments]"
			: Arrays.asList(args));

		if (mm == null) {
			if (reqId != -1) bus.replyThrowable(reqId, peerId, new NoSuchMethodException(method));
			else {
				log.warn("Could not find method to execute %s %s", method, args == null
					? "[no arguments]"
					: Arrays.asList(args));
			}
		} else {
			try {
				bus.setRPCCallerId(peerId);
				Object res = mm.execute(args);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Serialization.serialize(res, out);
				if (reqId != -1) bus.reply(reqId, peerId, out.toByteArray());
				else {
					if (log.isDebugEnabled()) log.debug("Not replying to RPC in asynchronous mode.");
				}
			} catch (Throwable t) {
				if (log.isDebugEnabled()) {
					log.debug("Replying to RPC: req=%d client=%d error=%s", reqId, peerId, t);
					log.debug("Error stack:", t);
				}
				if (reqId != -1) bus.replyThrowable(reqId, peerId, t);
			} finally {
				// Cleared even when the call throws, so the id does not leak into later work on
				// this thread.
				bus.setRPCCallerId(-1);
			}
		}
	}

	private Map<String, MethodManager> initMethods(Class<?> ifc) {
		HashMap<String, MethodManager> map = new HashMap<String, RPCManager.MethodManager>();
		Method[] arr = ifc.getMethods();
		for (Method m : arr) {
			// A second method with the same name replaces the entry with null, and containsKey
			// keeps it null for any further ones: two "get" methods give a null "get" entry.
			if (map.containsKey(m.getName()))
				map.put(m.getName(), null); // method overloading
			else map.put(m.getName(), new MethodManager(m));
		}
		return map;
	}

	public static final Class<?>[] NO_PARAMETERS = new Class<?>[0];

	private MethodManager guessMethod(String name, Object... parameters) {
		Method m;
		if (parameters == null || parameters.length == 0) {
			m = ReflectUtils.findMethod(ifc, name, NO_PARAMETERS);
		} else {
			Class<?>[] cls = new Class<?>[parameters.length];
			for (int i = 0; i < parameters.length; i++) {
				// A null argument gives a null class, and matching it is left to findMethod.
				if (parameters[i] == null) cls[i] = null;
				else cls[i] = parameters[i].getClass();
			}
			m = ReflectUtils.findMethod(ifc, name, cls);
		}
		return new MethodManager(m);
	}

	static Class<Object> guessInterface(Object obj) {
		Class<?>[] ifc = obj.getClass().getInterfaces();
		if (ifc.length > 1)
			throw new IllegalArgumentException("Class " + obj.getClass()
				+ " implements several interfaces, please specify which one must be used.");
		return (Class<Object>)ifc[0];
	}

	class MethodManager {
		private final Method method;

		public MethodManager(Method m) {
			this.method = m;
		}

		public Object execute(Object[] args) throws Exception {
			try {
				if (args != null) return method.invoke(obj, args);
				else return method.invoke(obj);
			} catch (InvocationTargetException e) {
				// Unwraps the target's exception so the reply carries the method's own Exception;
				// an Error stays wrapped in the InvocationTargetException.
				if (e.getTargetException() instanceof Exception) throw (Exception)e.getTargetException();
				else throw e;
			} catch (Exception ex) {
				// Other failures, such as arguments that do not fit the method, are logged here
				// and rethrown for onRequest to reply with.
				log.error("Probable incompatibility between client/server: " + ex, ex);
				throw ex;
			}
		}
	}
}
