package com.dorsavia.soa.impl.ibus.util;

import com.dorsavia.ibus.DataHandler;
import com.dorsavia.ibus.UnknownBusIDException;
import com.dorsavia.ibus.srv.LocalClient;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.User;
import com.dorsavia.soa.impl.proto.ibus.IbusFrontEnd;

import java.io.IOException;
import java.io.NotSerializableException;

/**
 * Server-side handler for regular requests.
 */
public abstract class AbstractRequestHandler extends DataHandler {

    private final Log log;
    protected final LocalClient bus;
    protected final IbusFrontEnd fe;

    /**
     * @param requestName the name of the request
     */
    public AbstractRequestHandler(IbusFrontEnd fe, String requestName) {
        this.fe = fe;
        log = Logging.get(getClass());
        bus = fe.createClient(requestName);
        bus.setListener(this);
    }

    /**
     * @return the current {@link User} or null if the caller is anonymous
     */
    public User getCurrentUser(int peer) {
        return fe.getSessionContext(peer).getUser();
    }

    /**
     * @param peerId the bus ID of the caller
     * @return the ID of the caller {@link User} or null if caller is anonymous
     * @deprecated use {@link #getCurrentUserId(int, Integer)} which also considers a forced user.
     */
    @Deprecated
    public Integer getCurrentUserId(int peerId) {
        return getCurrentUserId(peerId, null);
    }

    /**
     * Returns the forced user id if it is positive, otherwise the id of the
     * user of the caller's session, or null if the caller is anonymous.
     */
    public Integer getCurrentUserId(int peerId, Integer forcedUserId) {
        if (forcedUserId != null && forcedUserId > 0) {
            return forcedUserId;
        } else {
            User user = fe.getSessionContext(peerId).getUser();
            return user == null ? null : user.getId();
        }
    }

    @Override
    public void onData(int peerId, byte[] data, int offset, int length, boolean isCopy) throws Exception {
        throw new RuntimeException("onData() not implemented in " + getClass());
    }

    @Override
    public final void onRequest(final int reqId, final int peerId, byte[] data, int offset, int length,
                                boolean isCopy) throws Exception {
        try {
            handle(reqId, peerId, data, offset, length);
        } catch (Throwable t) {
            log.error(t, t);
            bus.replyStack(reqId, peerId, t);
        }
    }

    protected void handle(int req, int peer, byte[] buf, int off, int len) throws Exception {
        throw new RuntimeException("handle() not implemented in " + getClass());
    }

    public void reply(int req, int peer, byte[] msg) {
        try {
            bus.reply(req, peer, msg, 0, msg.length, true);
        } catch (Exception e) {
            if (log.isDebugEnabled())
                log.debug(e, e);
        }
    }

    public void replyError(int req, int peer, Throwable t, boolean serialize) {
        if (log.isDebugEnabled())
            log.debug(t, "Replying to %d with error %s", peer, t);
        try {
            bus.replyError(req, peer, t, serialize);
        } catch (UnknownBusIDException e) {
        } catch (NotSerializableException e) {
            log.error("Caught NotSerializableException => sending back error as simple stack");
            try {
                bus.replyStack(req, peer, t);
            } catch (IOException ex) {
                log.error("Error while sending back " + t, ex);
            }
        } catch (Exception e) {
            log.error("Error while sending back " + t, e);
        }
    }
}
