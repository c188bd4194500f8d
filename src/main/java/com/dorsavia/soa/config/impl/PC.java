/*
 * Declares the schema of a process configuration. It holds a name, any number of processInfo nodes
 * with a required processId, an optional port, exactly one host and any number of meta nodes. It
 * also holds any number of opaque nodes that carry instance, builder, plugin target and hot-backup
 * properties, plus config, adapterConfig and targetConfig children. The property constants are the
 * typed accessors other classes use to read and write these attributes.
 */
package com.dorsavia.soa.config.impl;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.IntPty;
import com.dorsavia.fmk2.util.cfg.ListPty;
import com.dorsavia.fmk2.util.cfg.Node;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;

public interface PC {
  StringPty NAME = P.p("name").str();

  /**
   * A minimum of 0 and a maximum of Integer.MAX_VALUE make the node optional and unbounded in
   * count.
   */
  @Node(min = 0, max = Integer.MAX_VALUE)
  interface processInfo {
    /**
     * Marked required, so a processInfo node without processId does not satisfy the schema.
     */
    StringPty PROCESS_ID = P.p("processId").reqd().str();
    IntPty PORT = P.p("port").num();

    /**
     * Exactly one host node per processInfo.
     */
    @Node(min = 1, max = 1)
    interface host {
      Schema _SCHEMA = Schema.create(host.class);
    }

    @Node(min = 0, max = Integer.MAX_VALUE)
    interface meta {
      Schema _SCHEMA = Schema.create(meta.class);
    }

    Schema _SCHEMA = Schema.create(processInfo.class);
  }

  @Node(min = 0, max = Integer.MAX_VALUE)
  interface opaque {
    StringPty INSTANCE_ID = P.p("instanceId").str();
    StringPty NAME = P.p("name").str();
    StringPty BUILDER = P.p("builder").str();
    StringPty MODULE_DEPENDENCY = P.p("moduleDependency").str();
    ListPty PLUGIN_TARGETS = P.p("pluginTargets").list();
    BoolPty IS_HOT_BACKUP = P.p("isHotBackup").bool();
    @Node(min = 0, max = Integer.MAX_VALUE)
    interface config {
      Schema _SCHEMA = Schema.create(config.class);
    }
    @Node(min = 0, max = Integer.MAX_VALUE)
    interface adapterConfig {
      Schema _SCHEMA = Schema.create(adapterConfig.class);
    }

    @Node(min = 0, max = Integer.MAX_VALUE)
    interface targetConfig {
      /**
       * Matched by OpaqueConfigImpl.getTargetConfig to select a target's settings.
       */
      StringPty TARGET_ID = P.p("targetId").str();
      @Node(min = 0, max = Integer.MAX_VALUE)
      interface config {
        Schema _SCHEMA = Schema.create(config.class);
      }

      Schema _SCHEMA = Schema.create(targetConfig.class);
    }

    Schema _SCHEMA = Schema.create(opaque.class);
  }

  /**
   * Each _SCHEMA is built from the interface that encloses it.
   */
  Schema _SCHEMA = Schema.create(PC.class);
}
