/*
 * Declares the configuration vocabulary as nested interfaces, one per element kind. Each holds
 * property descriptors built with P.p and a schema created from that interface. The Cfg classes
 * read and write their Config properties through these descriptors, and CfgModuleInstance0
 * implements ModuleInstance to inherit its constants.
 */
package com.dorsavia.psrv.api.impl;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.ListPty;
import com.dorsavia.fmk2.util.cfg.Node;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;

public interface S0 {

    public interface Dependency {
        static final StringPty ORG = P.p("org").str();
        static final StringPty NAME = P.p("name").str();
        static final StringPty REV = P.p("rev").str();
        /**
         * Conf is declared with the default value "default"; the other coordinates have none.
         */
        static final StringPty CONF = P.p("conf").def("default").str();
        static final StringPty PATH = P.p("path").str();
        static final StringPty ENCLOSING_MODULE = P.p("enclosingModule").str();
        static final Schema _SCHEMA = Schema.create(Dependency.class);
    }
    public interface ModuleInstance {
        static final StringPty ID = P.p("id").str();
        static final StringPty NAME = P.p("name").str();
        static final StringPty CONTAINER_ID = P.p("containerId").str();
        static final StringPty ADAPTER_VERSION = P.p("adapterVersion").str();

        static final Schema _SCHEMA = Schema.create(ModuleInstance.class);

        /**
         * Requires exactly one module child node per instance; setModuleVersion writes its rev
         * into that node.
         */
        @Node(min = 1, max = 1)
        public interface module {
            static final StringPty ORG = P.p("org").str();
            static final StringPty NAME = P.p("name").str();
            static final StringPty REV = P.p("rev").str();

            static final Schema _SCHEMA = Schema.create(ModuleInstance.module.class);
        }
    }

    public interface VersionedModule {
        static final StringPty CONFIG_BUILDER_CLASS = P.p("configBuilderClass").str();
        static final BoolPty IS_PLUGIN = P.p("isPlugin").bool();
        static final BoolPty IS_CONFIGURABLE_IN_TARGET = P.p("isConfigurableInTarget").bool();
        static final BoolPty IS_HOT_BACKUP = P.p("isHotBackup").bool();

        static final Schema _SCHEMA = Schema.create(VersionedModule.class);
    }

    public interface ModuleFeature {
        static final StringPty TYPE = P.p("type").str();

        static final Schema _SCHEMA = Schema.create(ModuleFeature.class);
    }

    public static interface ModuleTarget {

        static final StringPty TYPE = P.p("type").str();
        /**
         * Boolean flag that CfgModuleTarget checks both for its value and for whether it is set at
         * all.
         */
        static final BoolPty PLUG_BY_DEFAULT = P.p("plugByDefault").bool();
        /**
         * List of the targets a ModuleTarget excludes, returned by
         * CfgModuleTarget.getExcludedTargets.
         */
        static final ListPty UNLESS = P.p("unless").list();

        static final Schema _SCHEMA = Schema.create(ModuleTarget.class);
    }

    public static interface PluginRule {
        static final StringPty PLUGIN_ID = P.p("pluginId").str();
        static final StringPty TARGET_ID = P.p("targetId").str();
        static final Schema _SCHEMA = Schema.create(PluginRule.class);
    }
}
