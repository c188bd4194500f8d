/*
 * Lookup and listing of module instances, all derived from a single stream supplied by the
 * implementor.
 */
package com.dorsavia.psrv.repo;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface HasModuleInstance<T extends ModuleInstance> {
    Stream<T> streamModuleInstances();
    default Collection<T> getModuleInstances() {return streamModuleInstances().collect(Collectors.toList());}
    /**
     * Strict by default; what strict does is left to the implementation.
     */
    default T getModuleInstance(String id) {return getModuleInstance(id,true);}
    T getModuleInstance(String id, boolean strict);
    /**
     * The default filters only by container id and ignores includeImplied and includeDisabled.
     * containerId must be non-null, since equals is called on it.
     */
    default Collection<T> getModuleInstances(String containerId, boolean includeImplied, boolean includeDisabled) {
        return streamModuleInstances().filter(i->containerId.equals(i.getContainerId())).collect(Collectors.toList());
    }
    /**
     * Relies on non-strict lookup returning null for an unknown id.
     */
    default boolean hasModuleInstance(String id) {return getModuleInstance(id, false)!=null;}
}
