/*
 * Client-side subscription whose server-side filter is a set of long ids that can be changed while
 * it runs. onMessage decodes each bus response into subscribe success, an event or a cancel, based
 * on the chained flag and the length. Events are decoded by readEvent, passed to the subscriber
 * and then to postDispatch. addIds and removeIds send one binary op message to the peer. On a
 * disconnect, an optional reset event follows the suspended notice.
 */
package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.fmk2.util.IdSubscription;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.io.ByteArrayOutputStream3;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;

import java.io.IOException;

public abstract class AbstractClientIdSubscription<Event, CnxData extends AbstractConnectionData, Sub extends Subscription>
        extends AbstractClientSubscription<Event, CnxData, Sub> implements IdSubscription {
    private static final Log log = Logging.get(AbstractClientIdSubscription.class);

    public AbstractClientIdSubscription(CnxData cnx, Object source, Subscriber<? super Event> subscriber) {
        super(cnx, source, subscriber);
    }

    protected abstract Event readEvent(byte msg[], int off, int len) throws Exception;

    protected abstract Event buildResetEvent();

    protected void postDispatch(Event evt) {
    }

    @Override
    protected void onMessage(byte[] msg, int off, int len, boolean chained) throws Exception {
        if (isDestroyed()) {
            if (log.isDebugEnabled())
                log.debug("Received message while destroyed: %s", this);
        } else {
            // A chained response with no bytes confirms the subscription, and a chained one with
            // bytes is an event. A non-chained response ends the request, so it counts as a
            // cancel.
            if (chained) {
                if (len == 0) {
                    onSubscribeSuccess();
                } else {
                    onEvent(msg, off, len);
                }
            } else {
                onSubscribeCancel();
            }
        }
    }


    protected void onEvent(byte[] msg, int off, int len) throws Exception {
        final Event e = readEvent(msg, off, len);
        subscriber.onNext(e);
        postDispatch(e);
    }

    protected void fire(Event evt) {
        subscriber.onNext(evt);
    }

    /**
     * Layout: resource id int, op byte, id count int, then each id as a long. Two ids give
     * 4+1+4+16 = 25 bytes, which the server handler reads back after its op switch. getResourceId
     * throws if the id is not yet known.
     */
    protected void addRemoveIds(byte op, long[] ids) {
        try {
            ByteArrayOutputStream3 out = new ByteArrayOutputStream3();
            IO.writeInt(out, getResourceId());
            out.write(op);
            IO.writeInt(out, ids.length);
            for (long id : ids)
                IO.writeLong(out, id);
            CnxData cnx = getConnection();
            cnx.sendToPeer(getPeerId(cnx), out.toByteArray());
        } catch (IOException e) {
            // The IOException is rethrown unchecked so that addIds and removeIds keep the
            // IdSubscription signatures.
            throw ExceptionUtils.asRuntime(e);
        }
    }

    @Override
    public void addIds(long... ids) {
        addRemoveIds(Ops.ADD_IDS, ids);
    }

    @Override
    public void removeIds(long... ids) {
        addRemoveIds(Ops.REMOVE_IDS, ids);
    }

    @Override
    protected void onDisconnect() {
        super.onDisconnect();
        // super.onDisconnect reports the suspension first. A subclass can then return a reset
        // event, for example to clear state the subscriber built from the id set, or null to send
        // nothing.
        Event e = buildResetEvent();
        if (e != null)
            subscriber.onNext(e);

    }
}
