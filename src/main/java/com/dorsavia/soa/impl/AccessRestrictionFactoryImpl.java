/*
 * Turns configuration nodes into access restrictions, choosing the restriction class from each
 * node's type value. A group node gives a GroupRestriction over its groups value split by
 * ParseUtils.splitParams. A permission node gives a PermRestriction from its all flag and one
 * PermImpl per permission child node.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.AccessRestriction;
import com.dorsavia.soa.AccessRestrictionFactory;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.auth.user.impl.GroupRestriction;
import com.dorsavia.soa.auth.user.impl.PermImpl;
import com.dorsavia.soa.auth.user.impl.PermRestriction;
import com.dorsavia.soa.auth.user.impl.SPAccessRestriction;
import com.dorsavia.util.ParseUtils;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AccessRestrictionFactoryImpl extends AbstractAPI<AccessRestrictionFactory> implements AccessRestrictionFactory {

    public AccessRestrictionFactoryImpl(SOAContext ctx) {
        super(ctx, AccessRestrictionFactory.class);
    }

    @Override
    public Collection<AccessRestriction> parseRestrictions(Stream<Config> nodes) {
        // The list is built eagerly, so one node with an unknown type throws and no restrictions
        // are returned.
        return nodes.map(this::parse).collect(Collectors.toList());
    }

    private SPAccessRestriction parse(Config node) {
        switch (node.getString("type")) {
            case "group":
                return new GroupRestriction(ParseUtils.splitParams(node.getString("groups")));
            case "permission":
                return new PermRestriction(
                        node.getBoolean("all"),
                        node.streamNodes("permission").map(PermImpl::new).toArray(PermImpl[]::new)
                );
            default:
                throw new RuntimeException("Unsupported access restriction type: " + node);
        }
    }
}
