/*
 * Static entry points for finding module instances published as ProcessServer/ModuleInstance
 * resources. Each call first gets the ModuleFinderAPI from the context through its ready promise,
 * so no lookup runs before the resource cache is ready. It then filters the cached resources with
 * a predicate and wraps each match as a ModuleInfo. Queries built here carry the module type and
 * instance name as metadata, and the strict single-result lookup fails with
 * NoResourceFoundException when nothing matches.
 */
package com.dorsavia.psrv.api.finder;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.ResourceQuery;
import com.dorsavia.soa.resfind.impl.ResourceQueryImpl;

import java.util.Collection;
import java.util.HashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class ModuleFinder {

    /**
     * Finder-local subtype so that results are typed as ModuleFinder.ModuleInfo; it adds nothing
     * to the parent class.
     */
    public static class ModuleInfo extends com.dorsavia.psrv.api.finder.ModuleInfo {

        public ModuleInfo(final ResourceInfo resource) {
            super(resource);
        }

    }

    public static Promise<ModuleInfo> findModule(final SOAContext soa, final String moduleType, final String instanceName) {
        final ResourceQuery query = buildModuleQuery(moduleType, instanceName);
        // Warns when several modules match and fails with NoResourceFoundException when none does;
        // the query also serves as the label in the warning message.
        return ModuleFinderAPI.get(soa).thenCompose(api -> api.selectOne(query::matches, query, true, true));
    }

    public static Promise<ModuleInfo> findAnyModule(final SOAContext soa, final String moduleType) {
        final ResourceQuery query = buildModuleQuery(moduleType, null);
        // Same lookup without an instance name, so several matches are expected: the first one is
        // returned without a warning.
        return ModuleFinderAPI.get(soa).thenCompose(api -> api.selectOne(query::matches, query, false, true));
    }

    public static Promise<Collection<ModuleInfo>> findAllModules(final SOAContext soa) {
        return ModuleFinderAPI.get(soa)
                .thenCompose(api -> api.stream((r) -> true))
                .thenApply(s -> s.collect(Collectors.toList()));
    }

    public static Promise<Subscription> subscribeModules(final SOAContext ctx, final Predicate<ResourceInfo> filter,
            final Subscriber<ListEvent<ModuleFinder.ModuleInfo>> subscriber) {

        return ModuleFinderAPI.get(ctx).thenCompose(api -> api.subscribe(filter, subscriber));
    }

    /**
     * A null type matches every module; otherwise the resource's "module" metadata must equal the
     * type exactly.
     */
    public static Promise<Collection<ModuleInfo>> findAllModules(final SOAContext soa, final String type) {
        return ModuleFinderAPI.get(soa)
                .thenCompose(api -> api.stream((r) -> type == null || type.equals(r.getMetaData("module"))))
                .thenApply(s -> s.collect(Collectors.toList()));
    }

    public static Promise<Collection<ModuleInfo>> findAllModules(final SOAContext soa, final ResourceQuery query) {
        return ModuleFinderAPI.get(soa)
                .thenCompose(api -> api.stream(query::matches))
                .thenApply(s -> s.collect(Collectors.toList()));
    }

    public static ResourceQuery buildModuleQuery(final String moduleType, final String instanceName) {
        // A null argument leaves its key out of the metadata, so buildModuleQuery(null, null)
        // carries the same empty metadata as the no-argument overload.
        final HashMap<String, String> meta = new HashMap<>();
        if (moduleType != null) {
            meta.put("module", moduleType);
        }
        if (instanceName != null) {
            meta.put("name", instanceName);
        }
        return new ResourceQueryImpl("ProcessServer", "ModuleInstance", meta);
    }

    public static ResourceQuery buildModuleQuery() {
        return new ResourceQueryImpl("ProcessServer", "ModuleInstance", new HashMap<>());
    }
}
