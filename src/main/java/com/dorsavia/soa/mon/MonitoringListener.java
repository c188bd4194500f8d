package com.dorsavia.soa.mon;

import com.dorsavia.fmk2.util.Subscriber;

/**
 * Listener to be registered on the Push Monitoring Service to receive events
 */
@SuppressWarnings("ALL")
public interface MonitoringListener extends Subscriber<MonitoringEvent> {

}
