/*
 * Accepts "subscribeGroups" requests and parses the body into a SubscribeGroupsRequest. It then
 * creates a GroupSubscriptionSrv keyed by the request id, stores it in the peer's client session,
 * and subscribes it to the service for the requested groups. Later lookups by peer and request id
 * go through that session.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.auth.user.impl.ibus.SubscribeGroupsRequest;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASClientSession;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASFrontEnd;
import com.dorsavia.soa.impl.ibus.util.AbstractSubscriptionHandler;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

public class GroupSubscribeHandler extends AbstractSubscriptionHandler {
    private final UASFrontEnd fe;

    public GroupSubscribeHandler(UASFrontEnd fe) {
        super(fe, "subscribeGroups");
        this.fe = fe;
    }

    @Override
    protected Subscription getSubscription(int peerId, int reqId) {
        // Returns the subscription that handle stored in this peer's session under reqId.
        return fe.getSessionContext(peerId).getSubscription(reqId).getSubscription();
    }

    @Override
    protected void handle(int reqId, int peerId, byte[] data, int offset, int length) throws Exception {
        final SubscribeGroupsRequest request = JsonUtils.MAPPER.readValue(data, offset, length, SubscribeGroupsRequest.class);
        final UASClientSession clt = fe.getSessionContext(peerId);
        final GroupSubscriptionSrv sub = new GroupSubscriptionSrv(clt, reqId);
        // The subscription is stored in the session before the service gets it, so getSubscription
        // can already find it by reqId once the subscription is live.
        clt.add(sub);
        fe.getService().subscribeGroups(sub, request.getGroups());
    }
}
