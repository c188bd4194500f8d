/*
 * Holds generator switches read once from a config, plus before/after environment caches that
 * setEnv installs later. EnvDelta calls setEnv while it builds, so getBefore and getAfter return
 * null until then. A second setEnv call replaces both caches.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.impl.S;

import java.util.Collections;
import java.util.Set;

public class GenOptions {
    public final boolean enablePropertyFilter;
    public final Set<String> ignoredProperties;

    public final boolean generateHeader;
    public final boolean includeEnvProperties;
    public final boolean includeHostChanges;
    public boolean singleLineProps;
    public final boolean useInstanceId;
    public final long maxInlineFileSize;

    private EnvCache2 before, after;

    public GenOptions(Config cfg) {
        this.enablePropertyFilter = S.CliGenerator.ENABLE_PROPERTY_FILTER.getBool(cfg);
        // When filtering is off the ignored set is empty, whatever the configured value.
        this.ignoredProperties = enablePropertyFilter ? S.CliGenerator.IGNORED_PROPERTIES.getSet(cfg)
                : Collections.emptySet();

        this.generateHeader = S.CliGenerator.GENERATE_HEADER.getBool(cfg);
        this.includeEnvProperties = S.CliGenerator.INCLUDE_ENV_PROPERTIES.getBool(cfg);
        this.includeHostChanges = S.CliGenerator.INCLUDE_HOST_CHANGES.getBool(cfg);
        // Unlike the other switches this one is not final and can be changed after construction.
        this.singleLineProps = S.CliGenerator.SINGLE_LINE_PROPS.getBool(cfg);
        this.useInstanceId = S.CliGenerator.USE_INSTANCE_ID.getBool(cfg);
        this.maxInlineFileSize = S.CliGenerator.MAX_INLINE_FILE_SIZE.getSize(cfg);
    }

    /**
     * Passes the pairs straight to Configs.create and reads every option from that config.
     */
    public GenOptions(Object... pairs) {
        this(Configs.create(pairs));
    }

    public void setEnv(Environment envBefore, Environment envAfter) {
        this.before = new EnvCache2(envBefore);
        this.after = new EnvCache2(envAfter);
    }

    public EnvCache2 getBefore() {
        return before;
    }

    public EnvCache2 getAfter() {
        return after;
    }
}
