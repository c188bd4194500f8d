/*
 * Value holder for a property flagged with a warning in one instance, noting whether it sits in an
 * adapter or in a plugin, and the plugin's name. PropertyWithWarningHint uses its toString as the
 * hint id, so changing that format changes ids.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.fmk2.util.cfg.Property;

public class PropWithWarn {
    public final String instanceId;
    public final Property<?> property;
    public final boolean inAdapter, inPlugin;
    public final String pluginName;

    public PropWithWarn (String instanceId, Property<?> property, boolean inAdapter, boolean inPlugin, String pluginName) {
        this.instanceId = instanceId;
        this.property = property;
        this.inAdapter = inAdapter;
        this.inPlugin = inPlugin;
        this.pluginName = pluginName;
    }

    public String toString () {
        return "PropWithWarn-" + instanceId + "-" + property + "-adapter=" + inAdapter + "-plugin=" + inPlugin + "-plugin=" + pluginName;
    }
}
