package com.dorsavia.soa.mon;

import java.util.Map;

/**
 * Event sent by a Push Monitoring Service
 */
@SuppressWarnings("ALL")
public interface MonitoringEvent {

    /**
     * @return event Type
     */
    Type getType();

    /**
     * @return all the values for this publisher
     */
    Map<String, Object> getData();

    /**
     * @return if this event is a flag to reset client data
     */
    boolean isReset();

    /**
     * Resource type (specific to this library. can differ from actual one depending on server configuration)
     * @return  resource type
     */
    String getResourceType();
    /**
     * Resource key (specific to this library. can differ from actual one, for example: could be null)
     * @return  resource key
     */
    String getResourceKey();


    /**
     * Identify which resource this values belongs to
     * @return  id
     */
    default String getId() {
        // Defaults to the resource key, which may be null, so the id can be null as well.
        return getResourceKey();
    }

    /**
     * possible types:
     */
    enum Type {
        /**
         * fired with the cached values when subscribing
         */
        SNAPSHOT,
        /**
         * fired when resource updates
         */
        UPDATE,
        /**
         * fired when the resource is destroyed/shutdown
         */
        DESTROY
    }
}
