package com.dorsavia.soa.resfind.util;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.SubscribeHelper;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.ResourceQuery;

public class ResourceFinderHelper {
	
	private static final Log log = Logging.get(ResourceFinderHelper.class);

	/**
	 * Find the only resource matching the query.
	 * 
	 * @param soa the SOA context
	 * @param query the query (must match 1+ resource)
	 * @return a promise on a ResourceInfo, resolved if one, and only one, resource matches the query, and failed if more than one does.
	 */
	public static Promise<ResourceInfo> findResource(SOAContext soa, ResourceQuery query) {
		return findResource(soa, query, true);
	}
	
	/**
	 * Find one or more resource matching the query, return the first one found.
	 * 
	 * @param soa the SOA context
	 * @param query the query (must match 1+ resource)
	 * @param enforceUniqueness if true, the promise is failed with an exception
	 *    when an event holds more than one resource
	 * @return a promise on a ResourceInfo, resolved if at least one resource matches the query.
	 */
	public static Promise<ResourceInfo> findResource(SOAContext soa, ResourceQuery query, boolean enforceUniqueness) {
		return findResource(soa, query, enforceUniqueness, false);
	}

	/**
	 * Find one or more resource matching the query, return the first one found.
	 * 
	 * @param soa the SOA context
	 * @param query the query (must match 1+ resource)
	 * @param enforceUniqueness if true, the promise is failed with an exception
	 *    when an event holds more than one resource
	 * @param failIfNone if true, the promise is rejected with an exception if an event holds no resource.
	 *    Otherwise, the promise will be resolved eventually. (Default: false)
	 * @return a promise on a resource, resolved if at least one resource matches the query.
	 */
	public static Promise<ResourceInfo> findResource(SOAContext soa, ResourceQuery query, boolean enforceUniqueness, boolean failIfNone) {
		// The promise is settled only from the subscription callback or from a failed finder
		// lookup.
		PromiseImpl<ResourceInfo> promise = new PromiseImpl<>();
		
		soa.queryService(ResourceFinder.class).then(rf -> {
			rf.subscribe(query, SubscribeHelper.wrap(promise, event -> {
				log.debug("ResourceEvent: %s", event);
				// More than one match always logs a warning, but it rejects only when uniqueness
				// is enforced. Otherwise the first element wins.
				int count = event.size();
				if(count > 0) {
					if(count > 1) {
						log.warn("more than one resource found with query: %s", query);
						if(enforceUniqueness) {
							log.warn("ResourceEvent: %s", event);
							promise.reject(new Exception("more than one resource found with query: " + query));
							return;
						}
					}
					// tryResolve keeps the first result, so later events do not change it.
					promise.tryResolve(event.getFirst());
				}
				else {
					// Without failIfNone an empty event is ignored, and the promise waits for a
					// later event.
					if(failIfNone) {
						promise.reject(new NoResourceFoundException(query));
					}
				}
			}));
		}).fail(promise::reject);

		return promise;
	}
}
