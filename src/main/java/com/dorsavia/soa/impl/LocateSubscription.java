/*
 * Links one subscriber to a ServiceLocationCache for a service type. Location events are forwarded
 * only when their metadata matches an optional filter. cancel hands this subscription and its type
 * back to the cache.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ServiceLocationSubscriber;

import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class LocateSubscription implements Subscription {

    private static final Log log = Logging.get(LocateSubscription.class);
    private ServiceLocationCache parent;
    private String type;
    private ServiceLocationSubscriber subscriber;
    private final Properties meta;

    public LocateSubscription(ServiceLocationCache parent, String type, ServiceLocationSubscriber subscriber, Properties meta) {
        this.parent = parent;
        this.type = type;
        this.subscriber = subscriber;
        this.meta = meta;
    }

    @Override
    public void cancel() {
        parent.cancel(this, type);
    }

    public ServiceLocationSubscriber getSubscriber() {
        return subscriber;
    }

    public void fireIfMatches(ServiceLocationEventImpl e) {
        if (matches(e.getServiceMetaData())) {
            log.debug("Firing %s to %s", e, subscriber);
            subscriber.onNext(e);
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring event %s because %s does not match %s", e, e.getServiceMetaData(), meta);
            }
        }
    }

    boolean matches(Map<String, String> map) {
        // No filter matches every event.
        if (meta == null) {
            return true;
        }

        for (Map.Entry<Object, Object> e : meta.entrySet()) {
            // Each filter entry must equal the event's value; a key missing from the event gives
            // null and fails, and extra event keys are ignored. Example: filter {region=eu}
            // matches {region=eu, x=1} but not {x=1}.
            if (!Objects.equals(e.getValue(), map.get(e.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
