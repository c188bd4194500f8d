package com.dorsavia.soa.mon.impl;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.mon.MonitoringListener;
import com.dorsavia.soa.mon.Publisher;
import com.dorsavia.soa.mon.PushMonitoringService;
import com.dorsavia.soa.mon.impl.ibus.srv.PMSFrontEnd;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Push monitoring implementation.
 */
@SuppressWarnings("ALL")
public class PushMonitoringImpl extends AbstractService<PushMonitoringService> implements PushMonitoringService {
    /**
     * Reserved key for the per-type group publisher, stored in publishers under the bare type.
     */
    private static final String ALL = "$all";
    private final Map<String, PublisherImpl> publishers = new ConcurrentHashMap<>();

    /**
     * Creates instance of push monitoring
     * @param ctx SOA context
     */
    public PushMonitoringImpl(SOAContext ctx) {
        super(ctx, PushMonitoringService.class, null);
        // Ready at once; publishers are created on demand.
        fireReady();
    }

    @Override
    public void addFrontEnds() {
        addFrontend(new PMSFrontEnd(this));
    }

    /**
     * Gets publisher
     * @param type type
     * @param key object
     * @return publisher
     */
    @Override
    public Promise<Publisher> getPublisher(String type, String key) {
        // Type must not be null; a null key yields the group publisher.
        return getPublisher0(Objects.requireNonNull(type), normalizeKey(key)).getPromise();
    }

    /**
     * Replaces a null key with the all-resources key
     * @param key
     * @return key
     */
    private static String normalizeKey(String key) {
        if (key == null) key = ALL;
        return key;
    }

    /**
     * Returns publisher, creating the group publisher of the type first if needed
     * @param type
     * @param key0
     * @return publisher
     */
    private PublisherImpl getPublisher0(String type, final String key0) {
        // Needed because subscribe passes the raw, possibly null key.
        String key = normalizeKey(key0);
        // The group must exist before any child, since createPublisher looks it up to set the
        // parent.
        if (!key.equals(ALL)) {
            publishers.computeIfAbsent(toKey(type, ALL), id -> new PublisherImpl(this, type, ALL));
        }
        return publishers.computeIfAbsent(toKey(type, key), k -> createPublisher(type, key));
    }

    /**
     * Builds the map key of a publisher
     * @param type type
     * @param key object
     * @return id
     */
    private static String toKey(String type, String key) {
        // The group uses the bare type. For example, type "db" gives "db" for the group and
        // "db/main" for key "main".
        if (key == null || key.equals(ALL))
            return type;
        return type + "/" + key;
    }

    /**
     * Returns publisher
     * @param type type
     * @param key object
     * @return publisher
     */
    private PublisherImpl createPublisher(String type, String key) {
        PublisherImpl res = new PublisherImpl(this, type, key);
        // Only resource publishers get a group; the group itself has none.
        if (!key.equals(ALL))
            res.setParent(publishers.get(toKey(type, ALL)));
        return res;
    }


    /**
     * Subscribes monitoring
     * @param resourceType type
     * @param resourceKey object
     * @param lis listener
     * @return res
     */
    @Override
    public Promise<Subscription> subscribe(String resourceType, String resourceKey, MonitoringListener lis) {
        return getPublisher0(resourceType, resourceKey).subscribe(lis);
    }

    /**
     * Removes publisher
     * @param publisher publisher
     */
    public void remove(PublisherImpl publisher) {
        // Only the map entry goes; a later lookup of the same type and key creates a new
        // publisher.
        publishers.remove(toKey(publisher.resourceType, publisher.resourceKey));
    }
}
