/*
 * Holds, for one group name, the users that supervise it and the users that are its members;
 * SuperUserManager keeps one per group and reads both sets to compute each supervisor's slaves.
 */
package com.dorsavia.soa.auth.user.impl.util;

import com.dorsavia.soa.auth.user.UserPerms;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;

class GroupUserPerms {
    private final String group;
    private HashSet<UserPerms> supervisors = new HashSet<>();
    private HashSet<UserPerms> members = new HashSet<>();

    public GroupUserPerms(String group) {
        this.group = group;
    }

    public void addSupervisor(UserPerms user) {
        supervisors.add(user);
    }

    public void removeSupervisor(UserPerms user) {
        supervisors.removeIf(s -> Objects.equals(s.getLogin(), user.getLogin()));
    }

    /**
     * Removing by login first means a fresh UserPerms for the same login replaces the stored one
     * instead of sitting beside it.
     */
    public void addMember(UserPerms user) {
        removeMember(user);
        members.add(user);
    }

    /**
     * Matched by login, as PermAPI sends a new UserPerms instance on each update of a user.
     */
    public boolean removeMember(UserPerms user) {
        return members.removeIf(m -> Objects.equals(m.getLogin(), user.getLogin()));
    }

    public Collection<UserPerms> getSupervisors() {
        return supervisors;
    }

    public Collection<UserPerms> getMembers() {
        return members;
    }
}
