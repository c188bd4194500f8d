/*
 * Holds the resources published for one service type and resource type pair, keyed by
 * ResourceInfo.getKey, plus the subscriptions for that pair. A publish splits entries into new and
 * replaced ones and notifies INSERT and UPDATE separately, or removes them for DELETE. Each
 * notification buffers matches into every subscription and then flushes them. When the service
 * type contains a dot, the group also listens to service location events and drops the resources
 * of an instance reported not alive.
 */
package com.dorsavia.soa.resfind.impl;

import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ServiceLocationEvent;
import com.dorsavia.soa.ServiceLocationSubscriber;
import com.dorsavia.soa.resfind.PublishStatus;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.ResourceQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

class ResourceGroup implements ServiceLocationSubscriber
{
	private static final Log log = Logging.get(ResourceGroup.class);

	/**
	 * Keyed by getKey, so republishing the same key replaces the entry and counts as an update.
	 */
	private final Map<String, ResourceInfo> resources = new LinkedHashMap<>();
	private final ResourceFinderImpl finder;
	private final String serviceType;
	private final String resourceType;
	private final ArrayList<ResourceFinderSub> subscriptions = new ArrayList<>();

	public ResourceGroup(ResourceFinderImpl finder, String serviceType, String resourceType)
	{
		this.finder = finder;
		this.serviceType = serviceType;
		this.resourceType = resourceType;
		if (serviceType != null && serviceType.contains("."))
			finder.getContext().locate(serviceType, this);
	}

	public PublishStatus publish(ListEvent.Type type, Collection<ResourceInfo> info)
	{
		assert finder.queue.isDispatchThread();
		if (type != ListEvent.Type.DELETE)
		{
			List<ResourceInfo> inserted = new LinkedList<>();
			List<ResourceInfo> updated = new LinkedList<>();
			info.forEach(resource -> {
				// put returns the previous value, so null marks a new key. For example, publishing
				// k1 (new) and k2 (existing) yields one INSERT [k1] event and one UPDATE [k2]
				// event.
				if (resources.put(resource.getKey(), resource) == null) inserted.add(resource);
				else updated.add(resource);
			});
			if (!inserted.isEmpty())
			{
				log.debug("Inserting resource info: %s in %s", inserted, this);
				notifySubscriptions(ListEvent.Type.INSERT, inserted);
			}
			if (!updated.isEmpty())
			{
				log.debug("Updating resource info: %s in %s", updated, this);
				notifySubscriptions(ListEvent.Type.UPDATE, updated);
			}
		}
		else
		{
			log.debug("Deleting resource info: %s in %s", info, this);
			info.forEach(i -> resources.remove(i.getKey()));
			// Subscribers receive the given info even for keys that were not present.
			notifySubscriptions(type, info);
		}
		// The failure count is always reported as zero.
		return new PublishStatusImpl(0);
	}

	private void notifySubscriptions(ListEvent.Type type, Collection<ResourceInfo> info)
	{
		assert finder.queue.isDispatchThread();
		for (ResourceFinderSub sub : subscriptions)
		{
			sub.inspectResources(info);
			sub.flush(type);
		}
	}

	@Override
	public void onNext(ServiceLocationEvent e)
	{
		if (log.isDebugEnabled()) log.debug(e);
		// This runs on the caller's thread and only moves to the queue for events that are not
		// alive. A resource is dropped when its serviceId equals the instance name in the event.
		if (!e.isAlive()) finder.queue.invokeLater(() ->
		{
			ArrayList<ResourceInfo> removed = new ArrayList<>();
			Iterator<ResourceInfo> iter = resources.values().iterator();
			while (iter.hasNext())
			{
				ResourceInfo info = iter.next();
				if (Objects.equals(info.getServiceId(), e.getInstanceName()))
				{
					iter.remove();
					removed.add(info);
				}
			}
			if (removed.size() > 0) publishRemovedResources(removed);
		});
	}

	public void clearAndPublish()
	{
		log.info("Clearing group %s:%s", serviceType, resourceType);
		// The values are copied first because the DELETE notification is queued and runs after
		// resources.clear().
		publishRemovedResources(new ArrayList<>(resources.values()));
		resources.clear();
	}

	private void publishRemovedResources(ArrayList<ResourceInfo> removed)
	{
		// The notification is queued rather than run inline, so it happens after the current queue
		// task and reaches the subscriptions present at that time.
		finder.queue.invokeLater(() -> {
			for (ResourceFinderSub sub : subscriptions)
			{
				sub.inspectResources(removed);
				sub.flush(ListEvent.Type.DELETE);
			}
		});
	}

	void subscribe(ResourceFinderSub sub)
	{
		// Existing resources are buffered in the sub without flushing; the finder's subscribe
		// flushes them as a SNAPSHOT.
		assert finder.queue.isDispatchThread();
		log.debug("subscribe(%s)", sub);
		subscriptions.add(sub);
		sub.inspectResources(resources.values());
	}

	void onCancel(ResourceFinderSub sub)
	{
		assert finder.queue.isDispatchThread();
		subscriptions.remove(sub);
	}

	/**
	 * Null query fields act as wildcards. For example, a query with only resourceType "db" matches
	 * every group whose resourceType is "db".
	 */
	public boolean matchesQuery(ResourceQuery query)
	{
		if (query.getServiceType() != null && !query.getServiceType().equals(serviceType)) return false;
		if (query.getResourceType() != null && !query.getResourceType().equals(resourceType)) return false;
		return true;
	}

	@Override
	public String toString()
	{
		return "ResourceGroup{" + "serviceType='" + serviceType + '\'' + ", resourceType='" + resourceType + '\'' + '}';
	}
}
