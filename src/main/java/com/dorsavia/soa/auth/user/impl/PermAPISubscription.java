/*
 * Links one subscriber of PermAPIImpl to that API: it hands itself to the subscriber on
 * construction, forwards events through fire, and on cancel calls the removal callback it was
 * given. Its public promise is resolved by PermAPIImpl once the subscription is registered.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.auth.user.UserPerms;

import java.util.function.Consumer;

public final class PermAPISubscription implements Subscription {
    private static final Log log = Logging.get(PermAPISubscription.class);

    private final Subscriber<ListEvent<UserPerms>> sub;
    private Consumer<PermAPISubscription> cancel;

    public final PromiseImpl<Subscription> promise = new PromiseImpl<>();

    public PermAPISubscription(Consumer<PermAPISubscription> cancel, Subscriber<ListEvent<UserPerms>> sub) {
        this.cancel = cancel;
        this.sub = sub;
        sub.onSubscribe(this);
    }


    @Override
    public void cancel() {
        // Delegates to the callback given at construction, which in PermAPIImpl removes this
        // subscription from its list.
        cancel.accept(this);
    }

    public void fire(ListEvent<UserPerms> e) {
        if (log.isDebugEnabled()) log.debug("Firing %s to %s", e, sub);
        // Any exception from the subscriber is logged and swallowed so the caller's loop over
        // subscriptions goes on.
        try {
            sub.onNext(e);
        } catch (Exception e1) {
            log.error(e1, e1);
        }
    }
}
