/*
 * Defines the API through which a process reads cached user permissions, groups, permission specs
 * and the user property schema, loads groups, subscribes to user list changes and checks
 * passwords. Calls that need the server return promises, while lookups in the cache return their
 * value directly.
 */
package com.dorsavia.soa.auth.user;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.soa.API;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.User;

import java.util.Collection;
import java.util.Set;

/**
 * Local cache of users permissions, groups, user properties and permission specs fed by the UserAuthService
 */
public interface PermAPI extends API<PermAPI> {

    /**
     * Returns the context's PermAPI, adding one to the context if none is registered yet.
     */
    static PermAPI get(SOAContext ctx) {
        return ctx.getOrAddAPI(PermAPI.class);
    }

    Promise<Collection<Group>> loadAllGroups();

    Promise<Collection<Group>> loadGroups(String... groups);

    EventQueue getEventQueue();

    UserPerms getUser(String login, boolean strict);

    /**
     * Same as getUser with strict set to true.
     */
    default UserPerms getUser(String login) {
        return getUser(login, true);
    }

    UserPerms getUser(int id);

    Collection<UserPerms> getUsers(String group);

    Promise<Collection<UserPerms>> getUsers();

    Set<String> getGroupNames();

    Group getGroup(String name);

    Promise<Subscription> subscribe(Subscriber<ListEvent<UserPerms>> lis);

    Promise<User> checkPassword(String login, String password);

    Schema getUserProperties();

    PermissionSpec getPermissionSpec(String name);
}
