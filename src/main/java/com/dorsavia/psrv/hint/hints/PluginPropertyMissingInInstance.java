/*
 * Environment blocker listing the unset properties of one plugin in one instance; the id joins
 * "plugin-pty-missing-", the instance id, a dash and the plugin id, so instance db1 and plugin
 * auth give "plugin-pty-missing-db1-auth".
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.psrv.hint.tool.Hint;

import java.util.List;

public class PluginPropertyMissingInInstance extends Hint {
    public PluginPropertyMissingInInstance (String id, String pluginId, String pluginModule, List<Property<?>> unset) {
        super(Type.INSTANCE_PLUGIN_PROPERTY_MISSING, Scope.ENVIRONMENT, "plugin-pty-missing-" + id + "-" + pluginId, Severity.BLOCKER);
        this.put("missing", unset);
        this.put("instanceId", id);
        this.put("pluginModule", pluginModule);
        this.put("pluginId", pluginId);
    }
}
