/*
 * Environment blocker for the unset properties of one schema's nodes in an instance; the id joins
 * "node-pty-missing-", the schema name and the instance id with no separator, so schema ssl and id
 * 7 give "node-pty-missing-ssl7".
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.hint.tool.Hint;

import java.util.Collection;

public class PropertyMissingInNodes extends Hint {
    public PropertyMissingInNodes (String id, Schema schema, Collection<Property<?>> unset) {
        super(Type.INSTANCE_NODE_PROPERTY_MISSING, Scope.ENVIRONMENT, "node-pty-missing-" + schema.getName() + id, Severity.BLOCKER);
        this.put("missing", unset);
        this.put("instanceId", id);
        this.put("nodeName", schema.getName());
    }
}
