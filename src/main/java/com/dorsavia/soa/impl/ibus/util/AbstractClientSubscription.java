/*
 * Client side of a streamed subscription built on the remote-resource lifecycle. Creating the
 * resource sends a cached create request as a long-lived async request with no timeout, whose
 * request id becomes the resource id. Every response on it goes to the subclass's onMessage, which
 * reports back through onSubscribeSuccess, onSubscribeCancel and onSubscribeError. Those methods
 * update the promise and notify the subscriber. cancel, request and the cancel sent by doCancel
 * are small binary messages sent to the peer that start with the resource id.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.ibus.clt.AbstractAsyncRequest;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

/**
 * Client-side subscription.
 */
public abstract class AbstractClientSubscription<Event, CnxData extends AbstractConnectionData,
        Sub extends Subscription>
        extends AbstractClientResource<CnxData>
        implements Subscription {

    private static final Log log = Logging.get(AbstractClientSubscription.class);

    protected Subscriber<? super Event> subscriber;
    protected final PromiseImpl<Sub> promise;
    private byte[] message;
    protected Object source;

    public AbstractClientSubscription(CnxData cnx, Object source, Subscriber<? super Event> subscriber) {
        this.source = source;
        this.subscriber = subscriber;
        this.promise = new PromiseImpl<>();

        // The resource is created right away only if the connection is already up. Otherwise a
        // later READY status creates it, once createAutomatically has been called.
        if (cnx != null && cnx.isConnected())
            createResource(cnx);
    }

    public Promise<Sub> getPromise() {
        return promise;
    }

    protected abstract byte[] createInitialRequest() throws Exception;

    protected abstract int getPeerId(CnxData cnx);

    protected abstract void onMessage(byte[] msg, int off, int len, boolean chained) throws Exception;

    /**
     * The request is built once and reused, so a recreation after a reconnect sends the same
     * bytes. resetCreateRequest forces a rebuild.
     */
    protected byte[] getCreateRequest() throws Exception {
        if (message == null)
            message = createInitialRequest();

        return message;
    }

    protected void resetCreateRequest() {
        message = null;
    }

    @Override
    protected int doCreateResource(CnxData cnx) throws Exception {
        final byte[] msg = getCreateRequest();
        if (log.isDebugEnabled())
            log.debug("Sending creation request for " + this);
        AbstractAsyncRequest req = new AbstractAsyncRequest(getPeerId(cnx), msg) {
            @Override
            public void onResponse(byte[] msg, int off, int len, boolean chained) throws Exception {
                AbstractClientSubscription.this.onMessage(msg, off, len, chained);
            }

            @Override
            public void onError(Exception error) throws Exception {
                AbstractClientSubscription.this.onSubscribeError(error);
            }

            @Override
            public void onInterrupt() {

            }

            @Override
            public String toString() {
                return AbstractClientSubscription.this.toString();
            }
        };
        // The request id is generated before sending and stored as the resource id. Later cancel,
        // credit and id messages then name the same request the server knows.
        req.setRequestId(cnx.bus.generateRequestId());
        this.setResourceId(req.getRequestId());
        // The subscription request stays open for as long as the subscription lives, so it must
        // not expire.
        req.disableTimeout();

        return cnx.sendAsyncRequest(req);
    }

    protected void onSubscribeError(Exception error) {
        if (log.isDebugEnabled())
            log.debug("onSubscribeError: " + this, error);
        setDestroyed();
        subscriber.onError(this, source, error);
        if (promise.isPending())
            promise.reject(error);
    }

    protected void onSubscribeCancel() {
        if (log.isDebugEnabled())
            log.debug("onSubscribeCancel: " + this);

        if (!isDestroyed()) {
            setDestroyed();
            subscriber.onCancelled(this);
        }
    }

    protected void onSubscribeSuccess() {
        if (log.isDebugEnabled())
            log.debug("onSubscribeSuccess: " + this);

        // The first success resolves the promise. A success that arrives after that comes from
        // recreating the resource after a disconnect, so the subscriber gets onReconnect instead.
        if (promise.isPending()) {
            subscriber.onSubscribe(this);
            ((PromiseImpl) promise).resolve(this);
        } else {
            if (log.isDebugEnabled())
                log.debug("onSubscribeSuccess called again, considering this is reconnection " + this);
            subscriber.onReconnect(this);
        }
    }

    @Override
    protected void onDisconnect() {
        subscriber.onSuspended(this, "Disconnected");
    }

    /**
     * The cancel message is the resource id followed by the CANCEL op: 5 bytes from toBytes.
     */
    @Override
    protected void doCancel(CnxData cnx, int remoteId) {
        try {
            cnx.sendToPeer(getPeerId(cnx), toBytes(remoteId, Ops.CANCEL));
        } catch (Exception e) {
        }
    }

    public void cancel() {
        // The subscriber hears of the cancel only if a cancel was actually sent to the peer.
        if (destroyResource())
            subscriber.onCancelled(this);
    }

    /**
     * Sends a request credit message to the server side subscription.
     *
     * @param n the number of credits
     */
    public void request(long n) {
        if (n <= 0) {
            throw new IllegalArgumentException("Must request > 0");
        }
        if (log.isDebugEnabled())
            log.debug("Requesting %d credits on %s", n, this);

        // 13 bytes: a 4-byte resource id, a 1-byte REQUEST_MORE op and an 8-byte credit count. pos
        // ends at 13 and bounds the send.
        byte[] buf = new byte[13];
        int pos = BAIO.writeInt(getResourceId(), buf, 0);
        pos += BAIO.write8(Ops.REQUEST_MORE, buf, pos);
        pos += BAIO.writeLong(n, buf, pos);

        CnxData cnx = getConnection();
        cnx.sendToPeer(getPeerId(cnx), buf, 0, pos);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (destroyResource())
            log.warn(this + " was not cancelled properly!");
    }


    /**
     * Serializes an int value followed by an operation byte
     *
     * @param value the int to write
     * @param op    the operation byte to write
     * @return the serialized bytes
     */
    public static byte[] toBytes(int value, byte op) {
        // The value takes bytes 0 to 3 and the op takes byte 4.
        byte[] buf = new byte[5];
        BAIO.writeInt(value, buf, 0);
        buf[4] = op;
        return buf;
    }
}
