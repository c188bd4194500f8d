/*
 * Keeps the client's registry of remote RPC objects in step with the bus, and fills it only once
 * the bus is connected. Each public lookup first calls checkInit. On the first call made while
 * connected, checkInit forces the info cache to load, subscribes to the two object topics and
 * loads the objects that already exist. Publishings then add objects from other buses or remove
 * objects by id. connected() repeats the subscription and load after a reconnect, but only once
 * the first load has been done.
 */
package com.dorsavia.ibus.rpcv2;

import com.dorsavia.ibus.PublishListener;
import com.dorsavia.ibus.clt.AbstractClient;
import com.dorsavia.ibus.clt.tcp.BusConnection;
import com.dorsavia.io.BAIO;
import com.dorsavia.ixs.parse.IXS;
import com.dorsavia.ixs.parse.builders.ObjectListBuilder;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.ByteArrayInputStream;
import java.util.List;

/**
 * the client side repository of remote RPC objects. It is populated lazily from
 * the bus on first access and kept up to date through bus publishings.
 */
public class CltRemoteRepos extends RemoteRepos {

    private static final Log log = Logging.get(CltRemoteRepos.class);
    private final BusConnection bus;
    /**
     * Set only after a first load while connected, so lookups made while disconnected retry the
     * load on a later call.
     */
    private boolean init;

    public CltRemoteRepos(BusConnection bus, RPCInfoCache cache) {
        super(cache);
        this.bus = bus;
    }

    @Override
    public <Ifc> RPCWrapper<Ifc> getWrapper(Class<Ifc> cls, String name) {
        checkInit();
        return super.getWrapper(cls, name);
    }

    @Override
    public <Ifc> List<RPCWrapper<?>> getWrappers(Class<Ifc> cls, String name) {
        checkInit();
        return super.getWrappers(cls, name);
    }

    @Override
    public synchronized <Ifc> List<Ifc> getAll(Class<Ifc> ifc, AbstractClient client) {
        checkInit();
        return super.getAll(ifc, client);
    }

    private synchronized void checkInit() {
        // When not connected, init stays false and the lookup runs against whatever is already
        // stored.
        if(init || !bus.isConnected()) {return;}
        rpcInfo.forceInit();
        populateAndSubscribe();
        init = true;
    }

    public void connected() {
        // Before the first lookup nothing has been subscribed, so the first checkInit does this
        // work instead.
        if(init) {
            populateAndSubscribe();
        }
    }

    /**
     * this method tries to read all existing RPCServices from the bus and
     * subscribes on publishings from the bus.
     */
    private void populateAndSubscribe() {
        // The subscriptions are registered before the initial request, so an update published
        // while that request is in flight still reaches add.
        bus.subscribe("__rpc_objects", new PublishListener() {

            @Override
            public void onPublish(int topicId, byte[] buf, int offset, int length, boolean isAlign16)
                throws Exception {
                if(log.isDebugEnabled()) {
                    log.debug(bus.getName() + " RPC update: " + new String(buf, offset, length, "UTF-8"));
                }
                RPCWrapper<?> w = IXS.parse(new ByteArrayInputStream(buf, offset, length), RPCWrapper.BUILDER);
                // Wrappers whose bus id equals this bus's own id are ignored, so local objects are
                // not added as remote ones.
                if(w.getBusId() != bus.getId()) {
                    add(w);
                }
            }
        });
        bus.subscribe("__rpc_objects_disco", new PublishListener() {

            @Override
            public void onPublish(int topicId, byte[] buf, int offset, int length, boolean isAlign16)
                throws Exception {
                // The payload starts with an int read from the offset, and remove receives it as
                // the identifier of the object to drop.
                remove(BAIO.readInt(buf, offset));
            }
        });
        try {
            byte[] data = bus.sendSystemRequest(new byte[]{
                    25
            });
            if(log.isDebugEnabled()) {
                log.debug(bus.getName() + " initial RPCs: " + new String(data, "UTF-8"));
            }
            List<RPCWrapper<?>> objs = IXS.parse(new ByteArrayInputStream(data), new ObjectListBuilder<>(
                "object", RPCWrapper.BUILDER));
            for(RPCWrapper<?> w : objs) {
                add(w);
            }
        } catch(Exception e) {
            log.error(e, e);
        }
    }

}
