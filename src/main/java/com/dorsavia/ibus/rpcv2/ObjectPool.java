package com.dorsavia.ibus.rpcv2;

import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.BufferedIntMap;
import com.dorsavia.util.IntHashMap2;
import com.dorsavia.util.IntMap;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * a pool of objects exchanged through RPC calls, indexed by object id and by
 * the bus holding references to them.
 */
public class ObjectPool {

    private final static Log log = Logging.get(ObjectPool.class);
    private final IntMap<WeakReference<RPCWrapper<?>>> oidMap = new IntHashMap2<WeakReference<RPCWrapper<?>>>();
    private final Map<Integer, IntMap<Object>> busIdMap = new Hashtable<Integer, IntMap<Object>>();
    private final WeakHashMap<Object, RPCWrapper<?>> objMap = new WeakHashMap<Object, RPCWrapper<?>>();
    private final AbstractClient bus;

    public ObjectPool(AbstractClient bus) {
        this.bus = bus;
    }

    /**
     * @param obj
     *            the object to get the id for
     * @return the object id for this object, or -1 for null. If it is not in
     *         the pool an exception is thrown.
     */
    public synchronized int getObjectId(Object obj) {
        if(obj == null) {return -1;}
        RPCWrapper<?> w = objMap.get(obj);
        if(w == null) {throw new IllegalStateException("Object not in pool: " + obj);}

        return w.oid();
    }

    /**
     * add an object being declared as the remote object on this side.
     *
     * @param busId
     *            the bus where probably a reference (proxy) to this instance is
     *            located at the
     *            moment.
     * @param cls
     *            the class type we want this object being resolved as
     *            serialization type.
     */
    public synchronized void addLocal(Object object, int busId, Class<?> cls) {
        if(objMap.get(object) == null) {
            if(log.isDebugEnabled()) {
                log.debug("Adding in local pool: " + object);
            }
            @SuppressWarnings("unchecked")
            RPCInfo<Object> info = (RPCInfo<Object>) bus.getRPCInfo(cls);
            RPCWrapper<?> w = new RPCWrapper<Object>(info, null, object, bus.getNewObjectId(), bus);

            oidMap.put(w.id, new WeakReference<>(w));
            objMap.put(object, w);

            IntMap<Object> map = busIdMap.get(busId);
            if(map == null) {
                map = new BufferedIntMap<Object>(0, 32);
                busIdMap.put(busId, map);
            }
            map.put(w.id, w.getLocal());
        }
    }

    /**
     * add an object proxy from another client coming in over the bus.
     */
    public synchronized void addProxy(int oid, RPCWrapper<?> w) {
        oidMap.put(oid, new WeakReference<>(w));
    }

    /**
     * returns the wrapper registered for an object ID.
     *
     * @param oid
     *            the object ID to retrieve.
     * @return null if no object with that id is known or it has been
     *         collected.
     */
    public synchronized RPCWrapper<?> getByOID(int oid) {
        WeakReference<RPCWrapper<?>> ref = oidMap.get(oid);
        return ref != null ? ref.get() : null;
    }



    /**
     * free a reference held by a bus.
     * @param busId
     *            the bus the reference should be freed.
     * @param objId
     *            the local object id where this bus should free the reference.
     */
    public synchronized void freeRef(int busId, int objId) {
        if(log.isDebugEnabled()) {
            log.debug("freeRef(%d, %d)", busId, objId);
        }
        IntMap<Object> map = busIdMap.get(busId);
        if(map != null) {
            if(log.isDebugEnabled()) {
                log.debug("Got " + map);
            }
            Object obj = map.remove(objId);
            if(log.isDebugEnabled()) {
                log.debug("Freeing reference from client %d to %s", busId, obj);
            }
        }
    }
}
