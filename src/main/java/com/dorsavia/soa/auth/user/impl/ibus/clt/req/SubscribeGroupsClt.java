/*
 * Opens a group subscription for the given subscriber. The stored SubscribeGroupsRequest is
 * written as JSON for the initial request, and incoming events are typed as UserEventImpl.
 */
package com.dorsavia.soa.auth.user.impl.ibus.clt.req;

import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.soa.auth.user.impl.UserEventImpl;
import com.dorsavia.soa.auth.user.impl.ibus.SubscribeGroupsRequest;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASClient;
import com.dorsavia.soa.auth.user.impl.ibus.clt.UASCnxData;
import com.dorsavia.soa.impl.ibus.util.JsonClientSubscription;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;

public class SubscribeGroupsClt extends JsonClientSubscription<UserEventImpl, UASCnxData> {
    private final SubscribeGroupsRequest request;

    public SubscribeGroupsClt(UASClient clt, SubscribeGroupsRequest request, Subscriber subscriber) {
        super(UserEventImpl.class, null, clt, subscriber);
        // request is assigned before createAutomatically runs, so it is already set if
        // createInitialRequest is reached during that call.
        this.request = request;
        this.createAutomatically(clt);
    }

    @Override
    protected int getPeerId(UASCnxData cnx) {
        return cnx.subscribeGroupsId;
    }

    @Override
    protected byte[] createInitialRequest() throws Exception {
        // This uses JsonUtils.MAPPER, not the UASJsonHelper mapper that the promise clients use.
        return JsonUtils.MAPPER.writeValueAsBytes(request);
    }

    @Override
    protected UserEventImpl buildResetEvent() {
        return null;
    }
}
