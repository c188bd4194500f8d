/*
 * One subscriber's registration for user events, narrowed to a set of group names or left open to
 * all groups. Events arrive through fire, get trimmed by filter and are handed on only if
 * something relevant remains. cancel calls back into the owning service, which removes the
 * subscription. The public promise is resolved by that service once the subscription is
 * registered.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.UserEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public final class GroupSubscription implements Subscription {

    private static final Log log = Logging.get(GroupSubscription.class);

    public final PromiseImpl<Subscription> promise = new PromiseImpl<>();
    private final Subscriber<UserEvent> sub;
    private final Set<String> groups;
    /**
     * True when the constructor got a null array. In that case groups stays null and filter
     * returns events unchanged, so the helpers that read groups never run.
     */
    private final boolean allGroups;
    private Consumer<GroupSubscription> cancel;

    public GroupSubscription(Consumer<GroupSubscription> cancel, Subscriber<UserEvent> sub, String[] groups) {
        this.cancel = cancel;
        this.sub = sub;
        allGroups = groups == null;
        if (groups != null) {
            this.groups = new HashSet<>(groups.length);
            Collections.addAll(this.groups, groups);
        }
        else {
            this.groups = null;
        }
        // The subscriber is told about this subscription during construction, before the owning
        // service has registered it or resolved the promise.
        sub.onSubscribe(this);
    }

    @Override
    public void cancel() {
        cancel.accept(this);
    }

    public void fire(UserEvent e) {
        if (log.isDebugEnabled()) {
            log.debug("Firing %s to %s", e, sub);
        }
        try {
            var f = filter(e);
            // Snapshots are always passed on. Any other event is delivered only if at least one of
            // its groups, users, perm specs or user properties is still set after filtering.
            if (f.getType() == UserEvent.Type.SNAPSHOT || UserEventImpl.isSet(f.getGroups()) || UserEventImpl.isSet(f.getUsers()) || UserEventImpl.isSet(f.getPermSpecs()) || UserEventImpl.isSet(f.getUserProperties())) {
                sub.onNext(f);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Event ignored because of filter");
                }
            }
        }
        catch (Exception e1) {
            // Failures are logged and swallowed, so the exception never reaches the caller looping
            // over subscriptions.
            log.error(e1,e1);
        }
    }

    private UserEvent filter(UserEvent e) {
        if (allGroups) {
            return e;
        }
        else {
            // Only users and groups are narrowed. Perm specs and user properties pass through as
            // they are.
            return new UserEventImpl(e.getType(), e.getAction(), filterUsers(e.getUsers()), filterGroups(e.getGroups()), e.getPermSpecs(), e.getUserProperties());
        }
    }

    /**
     * Keeps groups whose name is in the subscribed set, and null stays null. For example, with
     * {"ops"}, the groups [ops, dev] become [ops].
     */
    private Collection<Group> filterGroups(Collection<Group> groups) {
        if (groups == null) {
            return null;
        }
        var res = new ArrayList<Group>(groups.size());
        for (Group grp : groups) {
            if (this.groups.contains(grp.getName())) {
                res.add(grp);
            }
        }
        return res;
    }

    /**
     * Keeps a user if any of their group names is subscribed. For example, with {"ops"}, alice in
     * [admin, ops] is kept and bob in [dev] is dropped.
     */
    private Collection<User> filterUsers(Collection<User> users) {
        if (users == null) {
            return null;
        }
        var res = new ArrayList<User>(users.size());
        for (User user : users) {
            if (isUserInSomeGroups(user, groups)) {
                res.add(user);
            }
        }
        return res;
    }

    private boolean isUserInSomeGroups(User user, Set<String> groups) {
        for(var grp: user.getGroupNames()) {
            if (groups.contains(grp)) {
                return true;
            }
        }
        return false;
    }

}
