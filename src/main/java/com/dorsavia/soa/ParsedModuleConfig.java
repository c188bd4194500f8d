package com.dorsavia.soa;

import com.dorsavia.soa.config.AbstractConfigBuilder;
import com.dorsavia.soa.config.OpaqueConfig;

/**
 * Result of parsing a module
 *
 */
public class ParsedModuleConfig {


    public ParsedModuleConfig(AbstractConfigBuilder builder, OpaqueConfig opaque) {
        this.builder = builder;
        this.opaque = opaque;
    }


    /**
     * Package-private and final, so they can only be read within com.dorsavia.soa.
     */
    final AbstractConfigBuilder builder;
    final OpaqueConfig opaque;
}
