/*
 * Keeps one RPCInfo per interface name, builds new entries from classes, publishes them on the bus
 * and reconciles them with the server's definitions. On a client, setBus subscribes to the
 * interface topic so that onPublish receives definitions from other peers. resyncRPCInfo sends
 * local definitions as XML in a system request and merges each interface in the reply with
 * overwrite, which marks the existing entry as in sync with the server. getRPCs filters on that
 * flag, so later resyncs can send only the definitions not yet confirmed. While no bus is set,
 * publishRPCInfo returns without sending.
 */
package com.dorsavia.ibus.rpcv2;

import com.dorsavia.ibus.PublishListener;
import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.io.custom.Serializers;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.ixs.parse.builders.ObjectListBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * An object to store, serialize and syncrhonize RPCInfo (interface definition)
 * with IBus listener
 *
 */
public class RPCInfoCache implements PublishListener {
	private final static Log log = Logging.get(RPCInfoCache.class);
	
    /**
     * Hashtable makes each single get or put synchronized, but the check-then-add in getRPCInfo
     * still needs the lock on this.
     */
    private final Map<String, RPCInfo<?>> rpcInfo = new Hashtable<>();
    protected final Serializers serializers;
    private final RPCInfo.RpcInfoBuilder builder;
    private AbstractClient bus;
    
    /**
     * Once true, request returns a header-only full request when there is nothing to send, instead
     * of null.
     */
    private boolean init;
	private final boolean isClient;

    public RPCInfoCache(Serializers serializers, boolean isClient) {
        this.serializers = serializers;
        this.isClient = isClient;
    	builder = new RPCInfo.RpcInfoBuilder(serializers);
    }

    public <T> RPCInfo<T> getRPCInfo(Class<T> cls) {
        RPCInfo<?> info = rpcInfo.get(cls.getName());
        if (info == null) {
            // A new interface is registered and published first, by one caller only. On a
            // connected client only out-of-sync interfaces are then resent, outside the lock, as
            // the reply comes on a thread that may need this cache. A sync failure is logged, and
            // the local info is still returned.
            boolean added = false;
            synchronized (this) {
                info = rpcInfo.get(cls.getName());
                if (info == null) {
                    info = addRPCInfo(cls);
                    added = true;
                }
            }
            if (added && isClient && bus != null && bus.isConnected()) {
                try {
                    resyncRPCInfo(true);
                } catch (Exception e) {
                    log.error("Error while synchronizing interface definition: " + e, e);
                }
            }
        }
        return (RPCInfo<T>) info;
    }

    public void forceInit() {
        try {
            // Set before the resync so that request never returns null here and the server is
            // always asked, even when the cache is empty.
            init = true;
            resyncRPCInfo(false);
        } catch(final Exception ex) {
            throw ExceptionUtils.asRuntime(ex);
        }
    }
    
	public void resyncRPCInfo(boolean onlyOutOfSync) throws Exception {
		byte[] req = request(onlyOutOfSync);
		// Null is returned only when nothing needs sending and init is still false.
		if (req == null) {//All in sync
			return;
		}
		if (log.isDebugEnabled()) {
			// Offset 1 skips the one-byte header that request writes before the XML.
			log.debug("Resync request: onlyOutOfSync=%b\n%s",
					onlyOutOfSync, new String(req, 1, req.length - 1, "UTF-8"));
		}
		byte[] resp = bus.sendSystemRequest(req);
		if (log.isDebugEnabled()) {
			log.debug("Resync response %s", new String(resp, 0, resp.length, "UTF-8"));
		}
		// The reply is an XML list of interface elements, each built by the shared RpcInfoBuilder.
		List<RPCInfo<?>> list = IXS.parse(resp, new ObjectListBuilder<>("interface", builder));
		for (RPCInfo<?> info : list) {
			merge(info, true);
		}
		init = true;
	}

	/**
	 * Stores info as is when the name is new; otherwise updates the existing entry in place,
	 * replacing its methods when overwrite is set or only adding the ones it lacks, so RPCInfo
	 * objects already handed out see the change. Returns the previous entry, or null when info was
	 * newly stored.
	 */
	public RPCInfo<?> merge(RPCInfo<?> info, boolean overwrite) {
		if (log.isDebugEnabled()) {
			log.debug("Merging RPCInfo %s (overwrite=%b)", info, overwrite);
		}
		RPCInfo<?> old = rpcInfo.get(info.ifcName);
		if (old == null) {
			rpcInfo.put(info.ifcName, info);
		} else if (overwrite) {
			old.replaceWith(info);
		} else {
			old.loadMissingMethods(info);
		}
		return old;
	}

	/**
	 * The entry is stored before recursing into its dependencies, so the containsKey check stops
	 * on interfaces that reference each other, and each dependency is published before the
	 * interface that uses it. A publishing failure is only logged and the entry is kept.
	 */
	protected RPCInfo<?> addRPCInfo(Class cls) {
    	RPCInfo<Object> info = new RPCInfo<>(cls, serializers);
        rpcInfo.put(cls.getName(), info);
		Collection<Class<?>> deps = info.getDeps();
		for (Class dep : deps) {
			if (!rpcInfo.containsKey(dep.getName())) {
				addRPCInfo(dep);
			}
		}
		try {
			publishRPCInfo(info);
		} catch (IOException e) {
			log.error(e, e);
		}
        return info;
    }
    
	public void setBus(AbstractClient bus) {
		this.bus = bus;
		// Only clients listen for interface definitions published by other peers.
		if (isClient) {
			bus.subscribe("__rpc_interface", this);
		}
	}
	
	private void publishRPCInfo(RPCInfo<Object> info) throws IOException {
		if (bus == null) {
			return;
		}
    	XMLWriter w = XMLWriter.get("UTF-8");
    	info.toXML(w);
    	// Published on the same topic that clients subscribe to, as UTF-8 encoded XML.
    	bus.publish("__rpc_interface", w.toString("UTF-8").getBytes("UTF-8"));
	}
	
	/**
	 * Get RPC info from remote service
	 */
	@Override
	public void onPublish(int topic, byte[] data, int off, int len, boolean isCopy)
			throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Received new RPC interface: %s", new String(data, off, len));
		}
		RPCInfo<?> info = IXS.parse(data, off, len, builder);
		RPCInfo<?> own = rpcInfo.get(info.ifcName);
		// an interface of ours not yet sent to the server (e.g. our own publication) stays out of sync until resyncRPCInfo
		if (own == null || own.isSyncWithServer()) merge(info, true);
	}
	
	private List<RPCInfo<?>> getRPCs(boolean onlyOutOfSync) {
		ArrayList<RPCInfo<?>> list = new ArrayList<>();
		for (RPCInfo<?> info : rpcInfo.values()) {
			// With onlyOutOfSync, interfaces already confirmed by the server are skipped;
			// otherwise every cached interface is listed.
			if(onlyOutOfSync && info.isSyncWithServer()) {
				continue;
			}
			list.add(info);
		}
		return list;
	}

	private byte[] request(boolean onlyOutOfSync) throws IOException {
		List<RPCInfo<?>> rpcs = getRPCs(onlyOutOfSync);
		if (rpcs.isEmpty()) {
			// Nothing to send: null before init, afterwards a lone header byte, the same one that
			// starts a full request.
			return !init ? null : new byte[]{26};
		}
		if (log.isDebugEnabled()) {
			for (RPCInfo<?> rpc : rpcs) {
				log.debug("Will send RPCInfo " + rpc.ifcName);
			}
		}
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// The first byte tells the server whether the list holds only out-of-sync interfaces or
    	// all of them.
    	if (onlyOutOfSync) {
    		out.write(27);
    	} else {
    		out.write(26);
    	}
    	return append(out, rpcs).toByteArray();
    }

    
    /**
     * Produces the same XML body as request but without the leading header byte.
     */
    public byte[] toBytes(boolean onlyOutOfSync) throws IOException {
		List<RPCInfo<?>> list = getRPCs(onlyOutOfSync);
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
		return append(out, list).toByteArray();
    }
	
	private ByteArrayOutputStream append(ByteArrayOutputStream out, Collection<RPCInfo<?>> list) throws IOException {
		// The UTF-8 writer buffers characters, so the flush below is needed before the bytes in
		// out are complete.
		XMLWriter w = new XMLWriter(new OutputStreamWriter(out, "UTF-8"));
		w.startElement("interfaces");
		for (RPCInfo<?> info : list) {
			info.toXML(w);
		}
		w.endElement("interfaces");
		w.flush();
		return out;
	}

	public RPCInfo<?> getRPCInfo(String ifcName) {
		return rpcInfo.get(ifcName);
	}
}
