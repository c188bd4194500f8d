/*
 * Restricts access to users who belong to at least one of a fixed set of group names, and can
 * write itself to XML as a "group" restriction element with comma-joined group names.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.soa.auth.user.UserPerms;
import com.dorsavia.util.StringUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.Collections;
import java.util.HashSet;

public class GroupRestriction implements SPAccessRestriction {

    /**
     * A HashSet, so duplicate names passed to the constructor collapse and the joined XML order is
     * not the order given.
     */
    private final HashSet<String> groups = new HashSet<>();

    public GroupRestriction(String... groups) {
        Collections.addAll(this.groups, groups);
    }

    public void write(XMLWriter w, String nodeName) throws IOException {
        w.startElement(nodeName);
        w.addAttribute("type", "group");
        w.addAttribute("groups",StringUtils.join(",",groups));
        w.endElement();
    }

    public void checkAccess(UserPerms user) {
        // Returns quietly when the user's isInOneGroup accepts the set. Otherwise it throws
        // AccessControlException naming the login and the required groups.
        if(user.getUser().isInOneGroup(groups)) return;
        throw new AccessControlException("Access denied: User '"+user.getLogin()+"' not in groups: "+groups);
    }

}
