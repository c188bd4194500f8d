/*
 * Named variants, with lookup by name that is strict by default.
 */
package com.dorsavia.psrv.repo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;

public interface HasVariants {
    @JsonIgnore Collection<String> getVariantNames();
    Collection<Variant> getVariants();
    Variant getVariant(String name, boolean strict);
    default Variant getVariant(String name) {return getVariant(name, true);}
}
