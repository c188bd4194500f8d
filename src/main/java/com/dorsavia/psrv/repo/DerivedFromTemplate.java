/*
 * Instance contract that exposes the process schema, the schema modifier, config origins for the
 * instance and its adapter, and packaging info.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaModifier;

public interface DerivedFromTemplate extends ModuleInstance {
    Schema getProcessSchema();

    SchemaModifier getSchemaModifier();

    ConfigOrigin getConfigOrigin();

    ConfigOrigin getAdapterConfigOrigin();

    InstancePkgInfo getPackagingInfo();
}
