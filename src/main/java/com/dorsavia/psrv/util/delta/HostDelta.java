/*
 * Compares one host's before and after state: its main config, minus the id and any name that only
 * repeats the id, and its property set. A missing before host means the host is new.
 */
package com.dorsavia.psrv.util.delta;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.impl.S;

import java.util.Arrays;
import java.util.List;

public class HostDelta {
    private static final List<String> IGNORED_PROPS = Arrays.asList("id");
    private final String id;
    private final boolean isNew;
    private final ConfigDelta delta;
    private final ConfigDelta properties;

    public HostDelta(Host before, Host after) {
        // Assigned first because def reads it; with both hosts null this throws.
        this.id = after != null ? after.getId() : before.getId();
        this.isNew = before == null;
        this.delta = new ConfigDelta(def(before != null ? before.asConfig() : null),
                def(after != null ? after.asConfig() : null), IGNORED_PROPS);
        this.properties = new ConfigDelta(
                before != null ? before.getPropertiesMgr().getProperties() : null,
                after != null ? after.getPropertiesMgr().getProperties() : null, null, null, false);
    }

    private Config def(Config cfg) {
        if (cfg == null) {
            return null;
        }
        // A name equal to the id is dropped, on a clone so the host's own config is untouched;
        // e.g. id "h1" with name "h1" drops the name, while name "web" is kept and compared.
        if (id.equals(S.Host.NAME.get(cfg))) {
            cfg = cfg.clone();// avoid original modification
            S.Host.NAME.remove(cfg);
        }
        return cfg;
    }

    public ConfigDelta getDelta() {
        return delta;
    }

    public ConfigDelta getProperties() {
        return properties;
    }

    public boolean isNew() {
        return isNew;
    }
    
    /**
     * A new host counts as changed even when neither config delta has entries.
     */
    public boolean isChanged() {
        return isNew || delta.isChanged() || properties.isChanged();
    }

    public String getId() {
        return id;
    }
}
