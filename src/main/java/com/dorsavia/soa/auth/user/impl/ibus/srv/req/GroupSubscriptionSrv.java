/*
 * Sends user events for one group subscription back to a single client session. When the
 * subscription is cancelled or fails, it first lets the base class handle that, then removes
 * itself from the session it was added to.
 */
package com.dorsavia.soa.auth.user.impl.ibus.srv.req;

import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.auth.user.UserEvent;
import com.dorsavia.soa.auth.user.impl.UserEventImpl;
import com.dorsavia.soa.auth.user.impl.ibus.UASJsonHelper;
import com.dorsavia.soa.auth.user.impl.ibus.srv.UASClientSession;
import com.dorsavia.soa.impl.ibus.util.JsonServerSubscription;

public class GroupSubscriptionSrv extends JsonServerSubscription<UserEvent> {
    public GroupSubscriptionSrv(UASClientSession clt, int id) {
        super(clt, id, UASJsonHelper.getMapper());
        // Events are written using the UserEventImpl type rather than the declared UserEvent type.
        this.eventWriter = UASJsonHelper.getMapper().writerFor(UserEventImpl.class);
    }

    @Override
    public void onCancelled(Subscription sub) {
        super.onCancelled(sub);
        ((UASClientSession) clt).remove(this);
    }

    @Override
    public void onError(Subscription sub, Object source, Throwable t) {
        super.onError(sub, source, t);
        ((UASClientSession) clt).remove(this);
    }
}
