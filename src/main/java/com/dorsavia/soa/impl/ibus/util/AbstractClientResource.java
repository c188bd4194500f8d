/*
 * Tracks a client-side resource that lives on a remote peer through PENDING, ACTIVE and DESTROYED
 * states held in an atomic reference. Once createAutomatically registers a service listener, a
 * READY status creates the resource through doCreateResource, and a LOCATING status moves an
 * active resource back to pending and calls onDisconnect. A later READY can then create it again.
 * destroyResource and setDestroyed make the state terminal, and createResource only acts from
 * PENDING.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ServiceMetaEvent;
import com.dorsavia.soa.ServiceMetaListener;
import com.dorsavia.soa.ServiceStatus;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractClientResource<CnxData extends AbstractConnectionData> {

    private static final Log log = Logging.get(AbstractClientResource.class);
    private IbusClientService service;

    protected static enum Status {
        PENDING,
        ACTIVE,
        DESTROYED
    }

    /**
     * The negative start value makes getResourceId throw until a creation sets a real id.
     */
    private volatile int resourceId = -42;
    private final AtomicReference<Status> status;
    private AtomicBoolean created;
    private final ServiceMetaListener listener = this::onServiceStatus;

    public AbstractClientResource() {
        this.status = new AtomicReference<>(Status.PENDING);
        this.created = new AtomicBoolean();
    }

    protected void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        if (resourceId < 0)
            throw new IllegalStateException("Resource ID not currently known");
        return resourceId;
    }

    public void createAutomatically(IbusClientService service) {
        // compareAndSet makes only the first call store the service and add the listener; later
        // calls are ignored.
        if (created.compareAndSet(false, true)) {
            this.service = service;
            service.getServiceManager().addListener(listener);
        }
    }

    public boolean isConnected() {
        AbstractConnectionData cnx = service.getConnection();
        return cnx != null && cnx.isConnected();
    }


    private void onServiceStatus(ServiceMetaEvent event) {
        if (event.getStatus() == ServiceStatus.READY) {
            createResource((CnxData) service.getConnection());
        } else if (event.getStatus() == ServiceStatus.LOCATING) {
            // The move back to PENDING runs only from ACTIVE, so onDisconnect fires once per loss.
            // It also lets the next READY event recreate the resource.
            if (status.compareAndSet(Status.ACTIVE, Status.PENDING))
                onDisconnect();
        }
    }

    protected void createResource(CnxData cnx) {
        // Only a PENDING resource is created, so a repeated READY event, or any event after
        // DESTROYED, does nothing.
        if (status.compareAndSet(Status.PENDING, Status.ACTIVE)) {
            try {
                int id = doCreateResource(cnx);
                // A returned id of -1 leaves the current resourceId untouched.
                if (id != -1)
                    resourceId = id;
            } catch (Exception e) {
                log.error(e, e);
                // On failure the state returns to PENDING, so a later READY event retries the
                // creation.
                status.compareAndSet(Status.ACTIVE, Status.PENDING);
            }
        }
    }

    /**
     * Destroys the resource on the peer if was already created and the connection is active
     *
     * @return true if the resource was cancelled on the peer, false otherwise.
     */
    public boolean destroyResource() {
        // getAndSet marks the resource destroyed in every case. Only a resource that was ACTIVE on
        // a live connection gets a cancel message sent to the peer.
        Status old = status.getAndSet(Status.DESTROYED);
        if (old == Status.ACTIVE && isConnected()) {
            doCancel(getConnection(), resourceId);
            return true;
        } else
            return false;
    }

    /**
     * Sets the status to destroyed and unregisters the service status listener.
     */
    public void setDestroyed() {
        // This does not send anything to the peer, so it only ends the resource locally and stops
        // reconnection.
        status.set(Status.DESTROYED);
        if (service != null)
            service.getServiceManager().removeListener(listener);
    }

    public boolean isActive() {
        return status.get() == Status.ACTIVE;
    }

    public boolean isDestroyed() {
        return status.get() == Status.DESTROYED;
    }

    public CnxData getConnection() {
        return (CnxData) service.getConnection();
    }

    protected abstract int doCreateResource(CnxData cnx) throws Exception;

    protected abstract void doCancel(CnxData cnx, int resourceId);

    protected void onDisconnect() {
    }
}
