/*
 * Builds an environment-scope blocker for an instance whose node count falls outside a schema
 * node's cardinality. It stores the node's name, its minimum and maximum cardinality, and the
 * actual count. The key is a literal prefix plus the instance id.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.hint.tool.Hint;

public class WrongCardinality extends Hint {

    public WrongCardinality(String id, Schema node, int nodeCount) {
        super(Type.INSTANCE_WRONG_CARDINALITY, Scope.ENVIRONMENT, "pty-wrong-cardinality-" + id, Severity.BLOCKER);
        put("instanceId", id);
        put("node.name", node.getName());
        put("node.minCardinality", node.getMinCardinality());
        put("node.maxCardinality", node.getMaxCardinality());
        put("nodeCount", nodeCount);
    }
}
