/*
 * Keeps a local map of resources, keyed by resource ID, fed by a ResourceFinder subscription, and
 * serves lookups, filtered subscriptions and selections from it. Each incoming event first updates
 * the map, then resolves the ready promise, then goes to every registered request, which forwards
 * only the matching elements. Public methods wait on ready and then run on the finder's event
 * queue. That queue is where requests are registered, and each new request is first given a
 * snapshot of the current map.
 */
package com.dorsavia.soa.resfind.impl.util;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.ResourceQuery;
import com.dorsavia.soa.resfind.impl.ResourceEventImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResourceCache {

	private static final Log log = Logging.get(ResourceCache.class);

	private final Map<String, ResourceInfo> resources = new ConcurrentHashMap<>();
	private final PromiseImpl<ResourceCache> ready = new PromiseImpl<>();

	private volatile EventQueue queue;

	public ResourceCache(SOAContext ctx, ResourceQuery query) {
		// The queue is stored in the first step and the subscription is made in the second, so it
		// is set before any event arrives or any method schedules work on it; a failure rejects
		// ready.
		ResourceFinder.get(ctx).then(rf -> {
			queue = rf.getQueue();
		}).then(rf -> {
			rf.subscribe(query, this::onResourceEvent);
		}).fail(ready::reject);
	}

	private void onResourceEvent(ResourceEvent event) {
		switch (event.getType()) {
		case SNAPSHOT:
		case INSERT:
		case UPDATE: {
			event.elements().forEach(this::addResource);
			break;
		}

		case DELETE: {
			event.elements().forEach(this::removeResource);
			break;
		}
		}

		// tryResolve lets only the first event, of any type, resolve ready; later calls change
		// nothing.
		ready.tryResolve(this);
		requests.forEach(r -> r.onNext(event));
	}

	private void addResource(ResourceInfo resource) {
		// Errors are logged and swallowed so one bad element does not stop forEach over the rest
		// of the event.
		try {
			log.info("addResource: %s", resource);
			if (resource.getResourceId() != null) {
				resources.put(resource.getResourceId(), resource);
			} else {
				log.warn("Ignoring resource with null ID: " + resource);
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	private void removeResource(ResourceInfo resource) {
		try {
			log.info("removeResource: %s", resource);
			if (resource.getResourceId() != null) {
				resources.remove(resource.getResourceId());
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	public Promise<ResourceCache> onReady() {
		return ready;
	}

	public Promise<ResourceInfo> getResourceWithId(String id) {
		ResourceInfo res = resources.get(id);
		if (res != null) {
			if (log.isDebugEnabled()) {
				log.debug("Resource '%s' found", id);
			}

			return Promise.resolvedPromise(res);
		}

		if (log.isDebugEnabled()) {
			log.debug("Resource '%s' not yet found, will wait for it", id);
		}

		// On a miss, once ready, a one-shot request filtered by ID is registered on the queue. Its
		// injected snapshot resolves it at once if the resource arrived meanwhile; otherwise a
		// later event does.
		return ready.thenComposeAsync(ignored -> {
			OneShotQuery req = new OneShotQuery(ri -> Objects.equals(ri.getResourceId(), id));
			addRequest(req);
			return req.get();
		}, queue);
	}

	public Promise<Subscription> subscribe(ResourceQuery query, Subscriber<ResourceEvent> subscriber) {
		return ready.thenApplyAsync(ignored -> {
			// TODO check on dispatch thread
			CacheSubscription sub = new CacheSubscription(query::matches, subscriber);
			addRequest(sub);
			return sub;
		}, queue);
	}

	// should be done on queue thread
	public Promise<Stream<ResourceInfo>> select(Predicate<ResourceInfo> predicate) {
		// The stream is returned unevaluated over the live map values, so its contents depend on
		// when the caller consumes it.
		return ready.thenApplyAsync(ignored -> resources.values().stream().filter(predicate), queue);
	}

	abstract static class Request {
		private final Predicate<ResourceInfo> filter;

		Request(Predicate<ResourceInfo> filter) {
			this.filter = filter;
		}

		void onNext(ResourceEvent event) {
			// Non-matching elements are dropped; an event with no match is not forwarded, and the
			// matches are rewrapped with the original event type.
			List<ResourceInfo> filtered = event.elements().stream().filter(filter).collect(Collectors.toList());

			if (!filtered.isEmpty()) {
				onFilteredEvent(new ResourceEventImpl(event.getType(), filtered));
			}
		}

		protected abstract void onFilteredEvent(ResourceEvent event);
	}

	class CacheSubscription extends Request implements Subscription {
		private final Subscriber<ResourceEvent> subscriber;

		CacheSubscription(Predicate<ResourceInfo> filter, Subscriber<ResourceEvent> subscriber) {
			super(filter);
			this.subscriber = subscriber;
		}

		@Override
		protected void onFilteredEvent(ResourceEvent event) {
			subscriber.onNext(event);
		}

		@Override
		public void cancel() {
			queue.invokeLater(() -> requests.remove(this));
		}
	}

	class OneShotQuery extends Request {
		private final PromiseImpl<ResourceInfo> promise = new PromiseImpl<>();

		OneShotQuery(Predicate<ResourceInfo> filter) {
			super(filter);
		}

		@Override
		protected void onFilteredEvent(ResourceEvent event) {
			// Only the first matching element of an event reporting isAlive resolves the promise.
			// Removal is deferred to the queue because this runs inside requests.forEach in
			// onResourceEvent, where a direct remove would modify the list being iterated.
			if (event.isAlive() && promise.tryResolve(event.getFirst())) {
				queue.invokeLater(() -> requests.remove(this));
			}
		}

		public Promise<ResourceInfo> get() {
			return promise;
		}
	}

	private final ArrayList<Request> requests = new ArrayList<>();

	private void addRequest(Request r) {
		assert queue.isDispatchThread();

		requests.add(r);
		// inject snapshot event
		r.onNext(new ResourceEventImpl(ListEvent.Type.SNAPSHOT, resources.values()));
	}
}
