/*
 * Finds environment instances by id, streams them or accepts new ones; getAll collects that stream
 * into a list.
 */
package com.dorsavia.psrv.repo.fs;

import com.dorsavia.psrv.repo.EnvInstance;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface EnvInstanceResolver {
    EnvInstance get(String id);

    Stream<EnvInstance> stream();

    void add(EnvInstance instance);

    default Collection<EnvInstance> getAll() {
        return stream().collect(Collectors.toList());
    }
}
