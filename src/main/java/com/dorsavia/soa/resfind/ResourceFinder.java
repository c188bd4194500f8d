/*
 * Service contract for publishing, subscribing to and locating resources described by
 * ResourceInfo. The register and unregister methods are thin wrappers that route to publish with
 * an INSERT or DELETE list event. The locate and subscribe overloads build a ResourceQueryImpl
 * from a service class or a service type name, a resource type, and params passed through
 * PropertiesUtils.create.
 */
package com.dorsavia.soa.resfind;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.resfind.impl.ResourceQueryImpl;
import com.dorsavia.util.PropertiesUtils;

import java.util.Collection;
import java.util.Collections;

public interface ResourceFinder extends Service<ResourceFinder>
{
	default Promise<PublishStatus> register(ResourceInfo info)
	{
		return register(Collections.singleton(info));
	}

	default Promise<PublishStatus> register(Collection<ResourceInfo> info)
	{
		return publish(ListEvent.Type.INSERT, info);
	}

	/**
	 * The promise from publish is discarded, so the caller gets no status back.
	 */
	default void unregister(Collection<ResourceInfo> resources)
	{
		publish(ListEvent.Type.DELETE, resources);
	}

	default void unregister(ResourceInfo resource)
	{
		publish(ListEvent.Type.DELETE, Collections.singleton(resource));
	}

	/**
	 * ResourceFinderImpl requires every element to share one service type and one resource type;
	 * otherwise it throws IllegalArgumentException.
	 */
	Promise<PublishStatus> publish(ListEvent.Type event, Collection<ResourceInfo> info);

	Promise<Subscription> subscribe(ResourceQuery query, Subscriber<ResourceEvent> subscriber);

	Promise<ResourceInfo> locate(ResourceQuery query);

	/**
	 * This string-typed variant converts the created properties with ResourceQueryImpl.toMap,
	 * while the Class variant passes them straight to the query constructor.
	 */
	default <T extends Service> Promise<ResourceInfo> locate(String serviceType, String resourceType, String... params)
	{
		return locate(new ResourceQueryImpl(serviceType, resourceType, ResourceQueryImpl.toMap(PropertiesUtils.create((Object[]) params))));
	}

	default <T extends Service> Promise<ResourceInfo> locate(Class<T> serviceClass, String resourceType, String... params)
	{
		return locate(new ResourceQueryImpl(serviceClass, resourceType, PropertiesUtils.create((Object[]) params)));
	}

	default Promise<Subscription> subscribe(Subscriber<ResourceEvent> subscriber,
			Class<?> serviceClass, String resourceType, String... params)
	{
		return subscribe(new ResourceQueryImpl(serviceClass, resourceType, PropertiesUtils.create((Object[]) params)), subscriber);
	}

	default Promise<Subscription> subscribe(Subscriber<ResourceEvent> subscriber,
			String serviceType, String resourceType, String... params)
	{
		return subscribe(
				new ResourceQueryImpl(serviceType, resourceType, ResourceQueryImpl.toMap(PropertiesUtils.create((Object[]) params))),
				subscriber);
	}

	/**
	 * Looks the service up through the context's queryService.
	 */
	static Promise<ResourceFinder> get(SOAContext ctx)
	{
		return ctx.queryService(ResourceFinder.class);
	}

	/**
	 * This is the queue on which the implementation serializes all group and subscription state.
	 */
	EventQueue getQueue();
}
