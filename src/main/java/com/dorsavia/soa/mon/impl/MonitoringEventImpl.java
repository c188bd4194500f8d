package com.dorsavia.soa.mon.impl;

import com.dorsavia.soa.mon.MonitoringEvent;

import java.util.Map;

/**
 * Monitoring event implementation
 */
@SuppressWarnings("ALL")
public class MonitoringEventImpl implements MonitoringEvent {
    private final Map<String, Object> data;
    private final Type type;
    private String resourceType;
    private String resourceKey;

    /**
     * Creates MonitoringEventImp
     *
     * @param type event type
     * @param resourceType resource type
     * @param resourceKey resource key
     * @param data          event data
     */
    public MonitoringEventImpl(Type type, String resourceType, String resourceKey, Map<String, Object> data) {
        this.type = type;
        this.resourceType = resourceType;
        this.resourceKey = resourceKey;
        // The map is stored, not copied. Snapshots pass PublisherImpl's live cache, so later
        // publishes change what a held SNAPSHOT event shows.
        this.data = data;
    }

    /**
     * Gets monitoring type
     *
     * @return monitoring type
     */
    @Override
    public Type getType() {
        return type;
    }

    /**
     * Gets event data
     *
     * @return event data
     */
    @Override
    public Map<String, Object> getData() {
        return data;
    }

    /**
     * True if reset event
     *
     * @return true if the event has no data
     */
    @Override
    public boolean isReset() {
        // Reset depends only on null data. DESTROY events from dispose carry null, so they are
        // true. Any event with a map is false, even an empty one.
        return data == null;
    }

    /**
     * Gets resource type
     *
     * @return resource type
     */
    @Override
    public String getResourceType() {
        return resourceType;
    }

    /**
     * Gets resource key
     *
     * @return resource key
     */
    @Override
    public String getResourceKey() {
        return resourceKey;
    }

    /**
     * @return string representation
     */
    @Override
    public String toString() {
        // Only the data is printed, not the type or resource.
        return "MonitoringEvent{" +
                "data=" + data +
                '}';
    }
}
