package com.dorsavia.ibus.rpcv2;

import com.dorsavia.ibus.Remote;
import com.dorsavia.io.custom.CustomSerializer;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSAdder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.BufferedIntMap;
import com.dorsavia.util.IntMap;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * RPCInfo hold a set of MethodInfo and are wrapped within a RPCWrapper
 */
public class RPCInfo<T> {
	/**
	 * Instances of this class are linked to their MethodInfo entries through setParent, and are
	 * wrapped by RPCWrapper.
	 */
	private static final Log log = Logging.get(RPCInfo.class);
	
	final String ifcName;
	private final IntMap<MethodInfo> methods;
	private final Map<String, MethodInfo> fdnMap = new HashMap<>();//fully disambiguated name
	private final Map<String, Class<?>> deps = new HashMap<>();
	private final Serializers serializers;
	private Class<T> ifc;
	private boolean isSyncWithServer;

	/**
	 * Build RPC info for the given RPC interface and serializer map
	 * @param ifc
	 * @param serializers
	 */
    public RPCInfo(Class<T> ifc, Serializers serializers) {
    	this.ifc = ifc;
    	this.serializers = serializers;
    	this.ifcName = ifc.getName();
    	
    	// Without @MethodId, a method's ID is its index in this array. Both sides must therefore
    	// see the same getMethods() order.
    	Method[] ms = ifc.getMethods();
    	// This constructor binds to a class, so deps and serializers are filled here and not
    	// later.
    	methods = new BufferedIntMap<>(0, ms.length+2);
    	for (int i = 0; i < ms.length; i++) {
    		addMethod(new MethodInfo(getID(ms[i], i), ms[i]));
			checkDeps(ms[i]);
		}
    	addSerializers();
    }
    
    /**
     * Build empty RPCInfo for the given interface name and # of methods
     * @param ifcName
     * @param nmeths
     * @param serializers
     */
    public RPCInfo(String ifcName, int nmeths, Serializers serializers) {
    	// A null ifc marks this info as unresolved. resolve() and getInterface() test for it.
    	ifc = null;
    	this.serializers = serializers;
		this.ifcName = ifcName;
    	methods = new BufferedIntMap<>(0, nmeths+2);
	}

    /**
     * Get the ID of the given method (= position in the interface, or value of A@MethodId)
     * @param meth
     * @param position
     * @return
     */
    private int getID(Method meth, int position) {
		// An explicit @MethodId takes precedence over the position.
		MethodId mid = meth.getAnnotation(MethodId.class);
		if (mid == null) {
			return position;
		}
		return mid.id();
	}

    /**
     * Add a serializer for all dependencies of this RPC interface
     */
	private void addSerializers() {
    	// Dependencies without @SerializeWith, or with a serializer already registered, are
    	// skipped. A serializer that fails to instantiate is logged and left unregistered.
    	for (Class<?> dep : deps.values()) {
			SerializeWith sw = dep.getAnnotation(SerializeWith.class);
			if (sw == null || serializers.hasSerializer(dep)) {
				continue;
			}
			CustomSerializer<?> s = create(sw);
			if (s != null) {
				serializers.register(sw.classId(), dep, s);
			}
		}
    	for (MethodInfo mi : methods) {
    		mi.addSerializers(serializers);
    	}
	}

	/**
     * Create the serializer associated with the given A@SerializeWith
     * @param sw
     * @return
     */
    public static <T> CustomSerializer<T> create(SerializeWith sw) {
		try {
			// Any instantiation failure is logged and turned into null, never thrown.
			return (CustomSerializer<T>) sw.serializer().newInstance();
		} catch (Exception e) {
			log.error(e, e);
			return null;
		}
	}

    /**
     * Search for dependencies (argument and return types)
     * @param method
     */
    private void checkDeps(Method method) {
		// The return type and each parameter type count as dependencies only when isRemote()
		// accepts them.
		if (method == null) return;
		checkClass(method.getReturnType());
		for (Class<?> c : method.getParameterTypes()) checkClass(c);
	}

    /**
     * Check class: is it a remote interface or not?
     * @param cls
     */
	private void checkClass(Class<?> cls) {
		if (isRemote(cls)) deps.put(cls.getName(), cls);
	}
	
	public static boolean isRemote(Class<?> cls) {
		// A type counts as remote either through the Remote annotation or by extending
		// java.rmi.Remote.
		return cls.getAnnotation(Remote.class) != null || java.rmi.Remote.class.isAssignableFrom(cls);
	}

	/**
	 * Is this RPC info shared with the server?
	 * @return
	 */
	public boolean isSyncWithServer() {
		return isSyncWithServer;
	}

    public Class<T> getInterface() {
    	// The class is loaded by name on first call and then cached. A missing class surfaces as a
    	// RuntimeException.
    	if (ifc == null) {
    		try {
				ifc = (Class<T>) Class.forName(ifcName);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
    	}
    	return ifc;
    }
    
    /**
     * Add the given method info to this RPC
     * @param mi
     */
    private void addMethod(MethodInfo mi) {
    	// Each method is indexed twice, by ID and by fully disambiguated name. A repeated key
    	// replaces the earlier entry in that map.
    	methods.put(mi.getId(), mi);
    	fdnMap.put(mi.fdn, mi);
    	mi.setParent(this);
    }
    
    /**
     * Get ID of the given method
     * @param method
     * @return
     */
    public int getMethodId(Method method) {
    	MethodInfo mi = fdnMap.get(method.toString());
    	if (mi != null) {
			return mi.getId();
		}
    	throw new RuntimeException("Method not found: " + method.toString()); 
    }
    
    /**
     * Get info for the given method
     * @param method
     * @return
     */
    public MethodInfo getMethodInfo(Method method) {
    	return fdnMap.get(MethodInfo.toFDN(method));
    }

    /**
     * Write this interface as XML
     * @param w
     * @throws IOException
     */
	public void toXML(XMLWriter w) throws IOException {
		w.startElement("interface");
		w.addAttribute("name", ifcName);
		w.addAttribute("methods", methods.size());
		for (MethodInfo mi : methods) {
			mi.toXML(w);
		}
		w.endElement("interface");
	}
	
    /**
     * Builder to parse RPC info from XML
     *
     */
    public final static class RpcInfoBuilder extends AbstractBuilder<RPCInfo<?>> {
    	private final Serializers serializers;
    	
		public RpcInfoBuilder(Serializers serializers) {
			this.serializers = serializers;
			register("method", MethodInfo.BUILDER, new IXSAdder<MethodInfo>() {
				public void onObject(IXSReadContext ctx, String name, MethodInfo obj) {
					((RPCInfo<?>)RpcInfoBuilder.this.get(ctx)).addMethod(obj);
				};
			});
		}

		@Override
		public RPCInfo<?> init(IXSReadContext ctx) throws Exception {
			// The "methods" attribute only sizes the ID map; the methods themselves arrive as
			// child elements.
			return new RPCInfo<Object>(ctx.getAttribute("name"), ctx.getIntAttribute("methods"), serializers);
		}
	}

	public MethodInfo getMethodInfo(int mid) {
		return methods.get(mid);
	}

	/**
	 * Get the dependencies (RPC interfaces referenced by arguments/returns)
	 * of this interface
	 * @return
	 */
	public Collection<Class<?>> getDeps() {
		return deps.values();
	}

	/**
	 * Resolve this abstract RPC info into a concrete implementation
	 * @param ifc
	 * @return
	 */
	public RPCInfo<T> resolve(Class<T> ifc) {
		// This instance is left untouched. Methods that do not map to a Method of ifc are dropped
		// from the result, and deps are rebuilt from the methods that remain.
		if (this.ifc != null) {//Already resolved
			return this;
		}
		RPCInfo<T> res = new RPCInfo<T>(ifcName, 10, serializers);
		res.ifc = ifc;
		for (MethodInfo mi : methods) {
			MethodInfo nmi = mi.resolve(ifc);
			if (nmi != null && nmi.getMethod() != null) {
				nmi.setParent(res);
				res.addMethod(nmi);
				res.checkDeps(nmi.getMethod());
			}
		}
		res.addSerializers();
		return res;
	}

	/**
	 * Update this interface from the given more complete one
	 * @param info
	 */
	public void replaceWith(RPCInfo<?> info) {
		if (log.isDebugEnabled()) {
			log.debug("Updating %s from %s", toDetailedString(), info.toDetailedString());
		}
		// Methods known by name keep their existing MethodInfo instance, updated in place and
		// re-keyed under the new ID. Names absent from info lose their ID entry and are logged.
		HashSet<String> oldMethods = new HashSet<>(fdnMap.keySet());
		methods.clear();
		for (MethodInfo mi : info.methods) {
			MethodInfo old = fdnMap.get(mi.fdn);
			if (old != null) {
				oldMethods.remove(mi.fdn);
				old.updateFrom(mi);
				methods.put(old.getId(), old);
			} else {
				addMethod(mi);
			}
		}
		if (oldMethods.size() > 0) {
			log.info("%s: those methods are now unknown: %s", ifcName, oldMethods);
		}
		// Deps are cleared and not recomputed here.
		deps.clear();
		if (log.isDebugEnabled()) {
			log.debug("RPC new state: %s", this);
		}
		isSyncWithServer = true;
	}

	/**
	 * Add missing methods
	 * @param info
	 */
	public void loadMissingMethods(RPCInfo<?> info) {
		// Only names not yet known are added; existing methods are left as they are.
		for (String fdn : info.fdnMap.keySet()) {
			if (!fdnMap.containsKey(fdn)) {
				addMethod(info.fdnMap.get(fdn));
			}
		}
		isSyncWithServer = true;
	}

	/**
	 * Set the interface implemented by this RPC info
	 * @param cls
	 */
	void setIfc(Class<T> cls) {
		ifc = cls;
		// Every method is rebound to cls in place and keeps its ID.
		for (int key : methods.getKeyArray()) {
			MethodInfo nmi = methods.get(key).resolve(ifc);
			nmi.setParent(this);
			methods.put(key, nmi);
			fdnMap.put(nmi.fdn, nmi);
			checkDeps(nmi.getMethod());
		}
	}
	
	public CustomSerializer<?> getSerializer(Class<?> cls) {
		return serializers.getSerializerStrict(cls);
	}
	
    public String toDetailedString() {
    	StringBuilder sb = new StringBuilder(64);
    	sb.append(getClass().getSimpleName()).append('[').append(ifcName).append(']').append('@').append(hashCode())
    		.append(':').append(' ');
    	for (MethodInfo info : methods) {
    		sb.append(info).append(',').append(' ');
    	}
    	return sb.toString();
    }
    
    @Override
    public String toString() {
    	return getClass().getSimpleName()+'['+ifcName+']';
    }
}
