/*
 * Context-held service that keeps a ResourceCache of ProcessServer/ModuleInstance resources and
 * answers module lookups from it. get asks the context for the instance, passing the constructor
 * as factory, and returns its onReady promise. init binds that promise to the cache's own
 * readiness, so callers receive the API only once the cache is ready. Queries select from the
 * cache and wrap each ResourceInfo as a ModuleFinder.ModuleInfo. Subscriptions go through Adapter,
 * which filters and wraps each cache event before forwarding it.
 */
package com.dorsavia.psrv.api.finder;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.fmk2.util.evt.ListEventImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.impl.ResourceQueryImpl;
import com.dorsavia.soa.resfind.impl.util.ResourceCache;
import com.dorsavia.soa.resfind.util.NoResourceFoundException;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class ModuleFinderAPI extends AbstractAPI<ModuleFinderAPI> {

    private static final Log log = Logging.get(ModuleFinderAPI.class);
    private final ResourceCache cache;

    ModuleFinderAPI(final SOAContext ctx) {
        super(ctx, ModuleFinderAPI.class);
        // The cache covers module instance resources with no metadata constraint; narrower
        // filtering is left to the predicates passed to stream and subscribe.
        cache = new ResourceCache(ctx, new ResourceQueryImpl("ProcessServer", "ModuleInstance", Collections.emptyMap()));
    }

    @Override
    public void init(final SOAContext context) {
        // Completes onReady with this API only after the cache reports ready, which is what get
        // waits on.
        onReady.bindOutcome(cache.onReady().thenApply(__ -> this));
    }

    static Promise<ModuleFinderAPI> get(final SOAContext ctx) {
        return ctx.getOrAddAPI(ModuleFinderAPI.class, ModuleFinderAPI::new).onReady();
    }

    Promise<Subscription> subscribe(final Predicate<ResourceInfo> filter, final Subscriber<ListEvent<ModuleFinder.ModuleInfo>> subscriber) {
        // The all-null query adds no constraint of its own; the caller's filter is applied inside
        // Adapter to each event's elements.
        return cache.subscribe(new ResourceQueryImpl((String) null, null, null), new Adapter(filter, subscriber));
    }

    public Promise<Stream<ModuleFinder.ModuleInfo>> stream(final Predicate<ResourceInfo> predicate) {
        return cache.select(predicate).thenApply(s -> s.map(ModuleFinder.ModuleInfo::new));
    }

    /**
     * With no match, throws NoResourceFoundException when failIfNone is set, and otherwise returns
     * null. With several matches, returns the first in stream order, and logs for example "Found 3
     * modules matching ..." only when warnIfSeveral is set.
     */
    public Promise<ModuleFinder.ModuleInfo> selectOne(final Predicate<ResourceInfo> predicate, final Object arg,
            final boolean warnIfSeveral, final boolean failIfNone) {
        return stream(predicate).thenApply(s -> {
            final List<ModuleFinder.ModuleInfo> list = s.collect(Collectors.toList());
            if (list.isEmpty()) {
                if (failIfNone) {
                    throw new NoResourceFoundException();
                } else {
                    return null;
                }
            } else if (list.size() > 1) {
                if (warnIfSeveral) {
                    log.warn("Found %d modules matching %s", list.size(), arg);
                }
                return list.get(0);
            } else {
                return list.get(0);
            }
        });
    }

    private static class Adapter implements Subscriber<ResourceEvent> {

        private final Predicate<ResourceInfo> filter;
        private final Subscriber<ListEvent<ModuleFinder.ModuleInfo>> subscriber;

        Adapter(final Predicate<ResourceInfo> filter, final Subscriber<ListEvent<ModuleFinder.ModuleInfo>> subscriber) {
            this.filter = filter;
            this.subscriber = subscriber;
        }

        @Override
        public void onNext(final ResourceEvent e) {
            // The event type passes through unchanged and only elements that pass the filter are
            // wrapped; an event whose elements all fail still reaches the subscriber, with an
            // empty list.
            subscriber.onNext(new ListEventImpl<>(this, ModuleFinder.ModuleInfo.class, e.getType(),
                    e.elements().stream().filter(filter).map(ModuleFinder.ModuleInfo::new).collect(Collectors.toList())));
        }

        @Override
        public void onSubscribe(final Subscription sub) {
            subscriber.onSubscribe(sub);
        }
    }
}
