package com.dorsavia.psrv.repo;

/**
 * An instance in a composite package.
 * <p>
 * It extends {@link DerivedFromModule} as well as {@link DerivedFromTemplate}.
 * </p>
 */
public interface CompositeInstance extends ModuleInstance, DerivedFromModule, DerivedFromTemplate {
}
