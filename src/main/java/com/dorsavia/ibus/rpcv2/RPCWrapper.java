/*
 * Describes one RPC object by interface name, optional name, id and bus id, and holds either the
 * local implementation or a proxy to the remote one. Local objects are built with their owning
 * client and held through a weak reference; remote ones are parsed from XML by BUILDER and get a
 * proxy from get, which first resolves the interface info. invoke serves incoming calls on a local
 * object, and RPCProxy calls checkState before each outgoing call.
 */
package com.dorsavia.ibus.rpcv2;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.io.IO;
import com.dorsavia.ixs.parse.AbstractBuilder;
import com.dorsavia.ixs.parse.IXSBuilder;
import com.dorsavia.ixs.parse.IXSReadContext;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;

/**
 * Wrap a given object that is registered by local or remote services. Wrapped
 * objects may be local objects
 */
public class RPCWrapper<Ifc> {
    private final String name;
    /**
     * Replaced by the resolved info in get, or by setInfo.
     */
    private RPCInfo<Ifc> info;
    
    /**
     * Combined with the bus id by oid.
     */
    final int id;
    private final AbstractClient owner;
    private final int remoteBusId;

	private final String ifcName;
    /**
     * Strong and weak holders of the object; setObject fills one of them depending on its flag.
     */
    private Ifc obj;
    private Reference<Ifc> ref;
	private boolean hostsDisconnected;

    /**
     * The local object is held weakly so this wrapper does not keep it alive, and remoteBusId is
     * the owner's own id.
     */
    public RPCWrapper(RPCInfo<Ifc> info, String name, Ifc obj, int id, AbstractClient owner) {
    	this.info = info;
		this.ifcName = info.ifcName;
        this.name = name;
        this.id = id;
        this.owner = owner;
        this.remoteBusId = owner.getId();
        setObject(obj, true);
    }

    /**
     * A remote description with no owner and no object; info is null until setInfo is called.
     */
    public RPCWrapper(String ifcName, String name, int id, int busId) {
        this.ifcName = ifcName;
        this.name = name;
        this.id = id;
        this.owner = null;
        this.remoteBusId = busId;
    }
    
    public Ifc getLocal() {
    	if (obj != null) {
    		return obj;
    	}
    	// With neither holder set the wrapper never had a local object; a set weak reference may
    	// still return null once the object has been collected.
    	if (ref == null) {
    		throw new IllegalStateException("Not a local object");
    	}
    	return ref.get(); 
    }
    
    public String getName() {
        return name;
    }

    public XMLWriter toXML(XMLWriter w) throws IOException {
        w.startElement("object");
        w.addAttribute("name", name);
        w.addAttribute("id", id);
        // Local wrappers write their owner's current id; remote ones write the id they were parsed
        // with.
        w.addAttribute("busId", owner != null ? owner.getId() : remoteBusId);
        w.addAttribute("interface", ifcName);
        w.endElement("object");
        return w;
    }

    public static final IXSBuilder<RPCWrapper<?>> BUILDER
            = new AbstractBuilder<RPCWrapper<?>>() {
        @Override
        public RPCWrapper<?> getInstance(IXSReadContext c) {
            return new RPCWrapper<>(
                    c.getAttribute("interface"),
                    c.getAttribute("name"),
                    c.getIntAttribute("id"),
                    c.getIntAttribute("busId")
            );
        }
    };
    
	public byte[] toBytes() {
		try {
	    	return toXML(XMLWriter.get("UTF-8")).toBytes();
		} catch(Exception ex) {
			throw ExceptionUtils.asRuntime(ex);
		}
	}

	/**
	 * Returns the held object or proxy if it is still reachable; otherwise resolves info against
	 * ifc and builds a proxy. The proxy is held weakly as well, so after collection the next call
	 * builds a new one.
	 */
	public Ifc get(Class<Ifc> ifc, AbstractClient client) {
		Ifc result = obj;
		if (result == null && ref != null) {
			result = ref.get();
		}
		if (result == null) {
			try {
				info = info.resolve(ifc);
				result = newRPCProxy(client, ifc, this);
				setObject(result, true);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return result;
	}
	
	private Ifc newRPCProxy(final AbstractClient client, Class<Ifc> cls, final RPCWrapper<Ifc> w) throws ClassNotFoundException {
		// The proxy implements IProxy in addition to the interface, and every call on it goes to a
		// new RPCProxy bound to this wrapper.
		return (Ifc) Proxy.newProxyInstance(cls.getClassLoader(), new Class[]{cls, IProxy.class}, new RPCProxy(client, w));
	}

	public int getId() {
		return id;
	}

	public int getBusId() {
		return remoteBusId;
	}

	public byte [] invoke(InputStream in, int peer) throws Exception {
		// An incoming call starts with a short method id; the rest of the stream is left for
		// MethodInfo.invoke to read the arguments.
		int methodID = IO.readShort(in);
		MethodInfo mi = info.getMethodInfo(methodID);
		if (mi == null) {
			throw ExceptionUtils.illegalArg("%s has no method with ID: %d", info.toDetailedString(), methodID);
		}
		// The call goes to the weakly held object; the strong holder is not consulted here.
		return mi.invoke(ref.get(), in, owner, peer);
	}
	
	public int oid() {
		// Bus id in the high 16 bits and the low 16 bits of the id, e.g. bus 3 and id 5 give 3 <<
		// 16 | 5 = 196613; an id of 70000 is cut to 4464.
		return (owner != null ? owner.getId() : remoteBusId) << 16 | (id & 0xFFFF);
	}

	public void setObject(Object obj, boolean weak) {
		if (weak) {
			ref = new WeakReference<Ifc>((Ifc) obj);
		} else {
			this.obj = (Ifc) obj;
		}
	}
	
	public RPCInfo<Ifc> getRPC() {
		return info;
	}

	public RPCInfo<Ifc> getInfo() {
		return info;
	}
	
	public String getIfcName() {
		return ifcName;
	}

	public void setInfo(RPCInfo<?> info) {
		if (info.ifcName.equals(ifcName)) {
			this.info = (RPCInfo<Ifc>) info;
		} else throw new IllegalArgumentException("Invalid interface: got " + info.ifcName + " instead of " + ifcName);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder(256);
		b.append(ifcName);
		if(name != null) {
			b.append('(').append(name).append(')');
		}
		b.append('@').append(remoteBusId).append('@').append(id);
		if (ref != null) {
			b.append(':').append(ref.get());
		}
		return b.toString();
	}

	/**
	 * True if this object does not have its object anymore
	 * @return
	 */
	public boolean isZombie() {
		// A zombie has no strongly held object and its weak referent has been collected.
		return obj == null && ref.get() == null;
	}

	/**
	 * Notify that remote object host disconnected. This makes object unusable.
	 */
	public void setHostDisconnected() {
		hostsDisconnected = true;
	}


	/**
	 * Fail if the remote host is disconnected or the wrapped object is gone
	 */
	public void checkState() {
		// The disconnect check runs first, so a disconnected host is reported even when the object
		// is also gone.
		if (hostsDisconnected) {
			throw new IllegalStateException("The remote owner of this RPC object is disconnected");
		}
		if (isZombie()) {
			throw new IllegalStateException("This RPC object is a zombie");
		}
	}
}
