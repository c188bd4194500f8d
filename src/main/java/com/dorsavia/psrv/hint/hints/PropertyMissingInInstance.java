/*
 * Environment blocker listing the properties left unset in one instance, with id "pty-missing-"
 * plus the instance id.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.psrv.hint.tool.Hint;

import java.util.List;

public class PropertyMissingInInstance extends Hint {
    public PropertyMissingInInstance (String id, List<Property<?>> unset) {
        super(Type.INSTANCE_PROPERTY_MISSING, Scope.ENVIRONMENT, "pty-missing-" + id, Severity.BLOCKER);
        this.put("missing", unset);
        this.put("instanceId", id);
    }
}
