/*
 * Checks a user against a set of permissions under either all-of or any-of semantics, and writes
 * that rule as an XML element. Permissions are stored by name, so two with the same name keep only
 * the last one given.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.soa.auth.user.Permission;
import com.dorsavia.soa.auth.user.UserPerms;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.security.AccessControlException;
import java.util.HashMap;

public final class PermRestriction implements SPAccessRestriction {
    private final HashMap<String, Permission> perms = new HashMap<>();
    private final boolean all;

    /**
     * A single permission is checked with all-of semantics.
     */
    public PermRestriction(Permission perm) {
        this(true, perm);
    }

    public PermRestriction(boolean all, Permission... perms) {
        for (Permission perm : perms) {
            this.perms.put(perm.getName(), perm);
        }
        this.all = all;
    }

    public static PermRestriction allOf(Permission... perms) {
        return new PermRestriction(true, perms);
    }

    public static PermRestriction anyOf(Permission... perms) {
        return new PermRestriction(false, perms);
    }

    @Override
    public void checkAccess(UserPerms user) throws AccessControlException {
        // With all set, the first permission not granted throws its own error; without it, the
        // first granted permission returns at once.
        for (Permission perm : perms.values()) {
            if (perm.isGrantedTo(user)) {
                if (!all) return;
            } else if (all) {
                throw new AccessControlException(perm.getErrorForLogin(user.getLogin()));
            }
        }
        // Reached in any-of mode only when no permission was granted, including when the set is
        // empty; in all-of mode an empty set passes.
        if (!all) {
            throw new AccessControlException(
                    "User " + user.getLogin() + " does not have any of permissions " + perms.keySet()
            );
        }
    }

    @Override
    public void write(XMLWriter w, String nodeName) throws IOException {
        w.startElement(nodeName);
        w.addAttribute("type", "permission");
        // Writes one permission child per entry, omitting argument and label attributes when they
        // are null.
        w.addAttribute("all", Boolean.valueOf(all));
        for (Permission p : perms.values()) {
            w.startElement("permission");
            w.addAttribute("name", p.getName());
            w.addAttribute("transitive", Boolean.valueOf(p.isTransitive()));
            if (p.getArgument() != null) w.addAttribute("argument", p.getArgument());
            if (p.getLabel() != null) w.addAttribute("label", p.getLabel());
            w.endElement();
        }
        w.endElement();
    }
}
