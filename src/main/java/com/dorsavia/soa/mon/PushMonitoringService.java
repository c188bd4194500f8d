package com.dorsavia.soa.mon;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.Service;

/**
 * Push Monitoring Service interface to be implemented by each service giving access to Publishers (subscriptions) or allow subscribe/unsubscribe by listeners
 */
@SuppressWarnings("ALL")
public interface PushMonitoringService extends Service<PushMonitoringService> {
    /**
     * Gets the Publisher associated to a resource
     * @param resourceType resource type
     * @param key associated resource key
     * */
    Promise<Publisher> getPublisher(String resourceType, String key);

    /**
     * subscribe monitoring on one resource
     * @param resourceType resource type
     * @param resourceKey associated resource key
     * @param lis monitoring lis
     * @return handler
     */
    Promise<Subscription> subscribe(String resourceType, String resourceKey, MonitoringListener lis);

    /**
     * subscribeAll monitoring, on all the resources from one resource type
     * @param resourceType resource type
     * @param lis monitoring lis
     * @return handler
     */
    default Promise<Subscription> subscribeAll(String resourceType, MonitoringListener lis) {
        // A null key selects every resource of the type. In PushMonitoringImpl it maps to the
        // type's group publisher, which relays each resource's events and snapshots.
        return subscribe(resourceType, null, lis);
    }
}
