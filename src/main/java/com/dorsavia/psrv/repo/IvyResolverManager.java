/*
 * Create, update, delete and look up Ivy resolvers, with maps of them indexed by name and by id.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Config;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface IvyResolverManager {
    Collection<IvyResolver> getIvyResolvers();
    IvyResolver getById(String id);
    IvyResolver updateResolver(String id, Config config, String content);
    IvyResolver createResolver();
    IvyResolver createResolver(Config config);

    void deleteResolver(String id);

    File getDir();

    /**
     * Throws NoSuchElementException when no resolver has the name; if several share it, any one of
     * them may be returned. name must be non-null.
     */
    default IvyResolver getByName(String name) {return getIvyResolvers().stream().filter(r->name.equals(r.getName())).findAny().get();}
    /**
     * Collectors.toMap throws IllegalStateException if two resolvers share a name; excluded from
     * JSON.
     */
    @JsonIgnore default Map<String,IvyResolver> getIvyResolverMapByName() {
        return getIvyResolvers().stream().collect(Collectors.toMap(IvyResolver::getName, Function.identity()));
    }
    /**
     * Throws IllegalStateException in the same way on duplicate ids.
     */
    @JsonIgnore default Map<String,IvyResolver> getIvyResolverMapById() {
        return getIvyResolvers().stream().collect(Collectors.toMap(IvyResolver::getId, Function.identity()));
    }
    Collection<IvyResolver> getActiveResolvers();
}
