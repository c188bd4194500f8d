/*
 * In-process resource finder. Resources live in ResourceGroup objects keyed by
 * "serviceType/resourceType", and each subscription is held in a global list and in every group
 * matching its query. Publishing, subscribing and cancelling hop onto the context's event queue,
 * so the groups map, the subs list and group contents are only touched on its dispatch thread. A
 * subscribe joins each matching group, sends a SNAPSHOT of current matches, then joins the global
 * list so that later groups pick it up. locate is a one-shot subscription resolved by the first
 * suitable event.
 */
package com.dorsavia.soa.resfind.impl;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.resfind.PublishStatus;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.ResourceQuery;
import com.dorsavia.soa.resfind.impl.ibus.srv.RFFrontEnd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

public class ResourceFinderImpl extends AbstractService<ResourceFinder> implements ResourceFinder
{
	private static final Log log = Logging.get(ResourceFinderImpl.class);

	/**
	 * all access to subscriptions and groups must be performed within <code>queue</code>
	 */
	final EventQueue queue;
	/**
	 * Insertion-ordered map from "serviceType/resourceType" to group. Groups are created lazily,
	 * and this class never removes them.
	 */
	private final Map<String, ResourceGroup> groups = new LinkedHashMap<>();
	/**
	 * Consulted whenever a new group is created, so earlier subscribers are also attached to it.
	 */
	private final ArrayList<ResourceFinderSub> subs = new ArrayList<>();

	public ResourceFinderImpl(SOAContext ctx)
	{
		this(ctx, null);
	}

	public ResourceFinderImpl(SOAContext ctx, String name)
	{
		super(ctx, ResourceFinder.class, name);
		queue = ctx.getEventQueue();
		// Readiness is signalled at the end of construction, with no further setup.
		fireReady();
	}

	@Override
	public void addFrontEnds()
	{
		addFrontend(new RFFrontEnd(this));
	}

	@Override
	public Promise<PublishStatus> publish(ListEvent.Type event, Collection<ResourceInfo> info)
	{
		if (log.isDebugEnabled()) log.debug("Publish %s %s", event, info);
		// Both extracts run on the caller's thread, so an inconsistent or empty collection throws
		// IllegalArgumentException directly instead of rejecting the promise.
		String serviceType = extract(info, ResourceInfo::getServiceType);
		String resourceType = extract(info, ResourceInfo::getResourceType);
		// The promise resolves with the group's PublishStatus.
		return Promise.applyAsync(queue, () ->
				getGroup(serviceType, resourceType).publish(event, info)
		);
	}

	/**
	 * Clears one group and notifies its subscribers with DELETE. The group stays in the map, and
	 * an unknown pair first creates an empty group.
	 */
	public Promise<Void> deleteGroup(String serviceType, String resourceType)
	{
		return Promise.applyAsync(queue, () -> {
			getGroup(serviceType, resourceType).clearAndPublish();
			return null;
		});
	}

	/**
	 * Returns the single value the function yields across all elements. For example, service types
	 * ["a","a"] give "a", while ["a","b"] throws. An empty collection or all-null values also
	 * throw.
	 */
	private static String extract(Collection<ResourceInfo> info, Function<ResourceInfo, String> supplier)
	{
		String res = null;
		for (ResourceInfo r : info)
		{
			String s = supplier.apply(r);
			if (res == null) res = s;
			else if (!res.equals(s))
				throw new IllegalArgumentException("Inconsistent set of ResourceInfo: " + res + " != " + s);
		}
		if (res == null) throw new IllegalArgumentException("Expected information not found in " + info);
		return res;
	}

	private ResourceGroup getGroup(String serviceType, String resourceType)
	{
		// groups and subs are unsynchronized, so this must run on the dispatch thread.
		assert queue.isDispatchThread();
		return groups.computeIfAbsent(serviceType + "/" + resourceType, (k) ->
		{
			ResourceGroup group = new ResourceGroup(this, serviceType, resourceType);
			// A new group attaches each existing subscription whose query it matches. Its
			// resources are still empty, so nothing is buffered yet.
			subs.forEach(sub -> {
				if (group.matchesQuery(sub.query)) group.subscribe(sub);
			});
			return group;
		});
	}

	@Override
	public Promise<Subscription> subscribe(ResourceQuery query, Subscriber<ResourceEvent> subscriber)
	{
		if (log.isDebugEnabled()) log.debug("subscribe(%s, %s)", query, subscriber);
		return subscribe(new ResourceFinderSub(this, query, subscriber));
	}

	private PromiseImpl<Subscription> subscribe(ResourceFinderSub sub)
	{
		PromiseImpl<Subscription> p = new PromiseImpl<>();
		// On the queue, order matters. onSubscribe runs first so the subscriber holds its
		// Subscription before any event arrives. Next, each group buffers its matches, and flush
		// sends them as one SNAPSHOT, even when empty. The sub is added to subs last, so a
		// getGroup call inside streamGroups does not attach it twice.
		queue.testInvokeLater(() -> {
			sub.subscriber.onSubscribe(sub);
			streamGroups(sub.query).forEach(g -> g.subscribe(sub));
			sub.flush(ListEvent.Type.SNAPSHOT);
			subs.add(sub);
			p.resolve(sub);
		});
		return p;
	}

	@Override
	public Promise<ResourceInfo> locate(ResourceQuery query)
	{
		log.debug("locate(%s)", query);
		// A temporary subscription backs this lookup. The first event that is alive and non-empty,
		// whether the initial SNAPSHOT or a later one, resolves the promise with its first element
		// and cancels the subscription. With no match, the promise stays pending until a matching
		// resource is published.
		PromiseImpl<ResourceInfo> promise = new PromiseImpl<>();
		Subscriber<ResourceEvent> subscriber = new Subscriber<ResourceEvent>()
		{
			private Subscription sub;

			@Override
			public void onSubscribe(Subscription sub)
			{
				this.sub = sub;
			}

			@Override
			public void onNext(ResourceEvent e)
			{
				// Cancellation is deferred on the queue, so more events can still arrive. The
				// pending check keeps them from resolving the promise twice.
				if (promise.isPending() && e.isAlive() && e.size() > 0)
				{
					sub.cancel();
					promise.resolve(e.elements().iterator().next());
				}
			}

			@Override
			public void onError(Subscription sub, Object source, Throwable t)
			{
				if (promise.isPending()) promise.reject(t);
			}
		};
		ResourceFinderSub sub = new ResourceFinderSub(this, query, subscriber);
		subscribe(sub);
		return promise;
	}

	/**
	 * When both types are given, exactly one group is returned, created if missing, so a
	 * subscription to a pair with nothing published yet still receives later resources. Otherwise
	 * only existing groups that match are returned, and groups created later reach the sub through
	 * subs in getGroup.
	 */
	private Stream<ResourceGroup> streamGroups(ResourceQuery query)
	{
		assert queue.isDispatchThread();
		if (query.getResourceType() != null && query.getServiceType() != null)
			return Stream.of(getGroup(query.getServiceType(), query.getResourceType()));
		return groups.values().stream().filter(g -> g.matchesQuery(query));
	}

	@Override
	public EventQueue getQueue()
	{
		return queue;
	}

	/**
	 * Deferred onto the queue. The sub leaves the global list and every group matching its query,
	 * and then the subscriber's onCancelled is called.
	 */
	void onCancel(ResourceFinderSub sub)
	{
		queue.invokeLater(() -> {
			subs.remove(sub);
			streamGroups(sub.query).forEach(g -> g.onCancel(sub));
			sub.subscriber.onCancelled(sub);
		});
	}
}
