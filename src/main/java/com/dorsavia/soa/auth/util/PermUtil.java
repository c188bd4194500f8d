/*
 * Static helpers that wrap PermAPI and UserAuthService in promises. The load and check methods
 * wait for PermAPI to be ready and for all groups to load before reading a user or permission
 * spec; the checks fail their promise by throwing AccessControlException. Group creation and
 * permission grants go straight to UserAuthService, and listenToPermissionChange runs a callback
 * on group changes or on deletion of the context's own user.
 */
package com.dorsavia.soa.auth.util;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.Permission;
import com.dorsavia.soa.auth.user.PermissionSpec;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.UserEvent;
import com.dorsavia.soa.auth.user.UserPerms;

import java.security.AccessControlException;
import java.util.List;

public class PermUtil {

    /**
     * The results of loadAllGroups and getUsers are discarded; they only make sure the data is
     * loaded before the synchronous getUser lookup.
     */
    public static Promise<UserPerms> loadUser(SOAContext ctx, String login) {
        return PermAPI.get(ctx).onReady()
            .thenCompose(permAPI -> permAPI.loadAllGroups()
                .thenCompose((__) -> permAPI.getUsers())
                .thenApply((__) -> permAPI.getUser(login))
            );
    }

    /**
     * Only groups are loaded here, not users.
     */
    public static Promise<PermissionSpec> loadPermSpec(SOAContext ctx, String permissionName) {
        return PermAPI.get(ctx).onReady()
            .thenCompose(permAPI -> permAPI.loadAllGroups()
                .thenApply((__) -> permAPI.getPermissionSpec(permissionName))
            );
    }

    public static Promise<?> checkSimplePermission(SOAContext ctx, String login, String permission) {
        // thenCombine waits for both readiness and the group load but keeps the PermAPI as the
        // value passed on.
        Promise<PermAPI> permAPIPromise = PermAPI.get(ctx).onReady();
        return permAPIPromise
            .thenCombine(permAPIPromise.thenCompose(PermAPI::loadAllGroups), (api, __) -> api)
            .thenApply(perm -> perm.getUser(login))
            .then(userPerm -> {
                if (!userPerm.hasPermission(permission))
                    throw new AccessControlException("user " + login + " has no permission " + permission);
            });
    }

    public static Promise<?> checkAtLeastOnePermission(SOAContext ctx, String login,  List<String> permissionList) {
        Promise<PermAPI> permAPIPromise = PermAPI.get(ctx).onReady();
        return permAPIPromise
            .thenCombine(permAPIPromise.thenCompose(PermAPI::loadAllGroups), (api, __) -> api)
            .thenApply(perm -> perm.getUser(login))
            .then(userPerm -> {
                // An empty permissionList always fails, since noneMatch on an empty stream is
                // true.
                if (permissionList.stream().noneMatch(userPerm::hasPermission))
                    throw new AccessControlException("user " + login + " has none of permissions " + String.join(", ", permissionList));
            });
    }

    public static Promise<?> checkPermissionOn(SOAContext ctx, String login, String permission, String entity) {
        Promise<PermAPI> permAPIPromise = PermAPI.get(ctx).onReady();
        return permAPIPromise
            .thenCombine(permAPIPromise.thenCompose(PermAPI::loadAllGroups), (api, __) -> api)
            .thenApply(perm -> perm.getUser(login))
            .then(userPerm -> {
                // Checks the permission scoped to the given entity rather than held in general.
                if (!userPerm.hasPermissionOn(permission, entity))
                    throw new AccessControlException("user " + login + " has no permission " + permission + " on " + entity);
            });
    }

    /**
     * Uses UserAuthService directly, so PermAPI readiness is not awaited.
     */
    public static Promise<Group> createGroup(SOAContext ctx, String groupName) {
        return ctx.queryService(UserAuthService.class)
            .thenCompose((uas) -> uas.createGroup(groupName));
    }

    public static Promise<?> addPermissionsToGroup(SOAContext ctx, String groupName, Permission ...permissions) {
        return ctx.queryService(UserAuthService.class)
            .thenCompose((uas) -> uas.addPermissions(groupName, permissions));
    }

    public static Promise<Subscription> listenToPermissionChange(SOAContext ctx, Runnable runnable) {
        Promise<UserAuthService> userAuthServicePromise = ctx.queryService(UserAuthService.class);
        // The promise resolves with the Subscription from subscribeAllGroups; onSubscribe ignores
        // the one it is handed.
        return userAuthServicePromise.thenCompose(uas -> uas.subscribeAllGroups(new Subscriber<UserEvent>() {
            @Override
            public void onSubscribe(Subscription sub) {}
            @Override
            public void onNext(UserEvent e) {
                UserEvent.Action action = e.getAction();
                boolean groupEvent = e.isGroupEvent();
                boolean userEvent = e.isUserEvent();
                boolean notify = false;
                // User events notify only on DELETE of a batch containing the context's own user,
                // compared by id; user INSERT and UPDATE never notify.
                if (userEvent) {
                    if (action == UserEvent.Action.DELETE) {
                        if (e.getUsers().stream().anyMatch(u -> u.getId()==ctx.getUser().getId())) {
                            notify = true;
                        }
                    }
                }
                switch (action) {
                    case INSERT: case UPDATE: case DELETE: {
                        // Any group event with one of these actions notifies, e.g. a group UPDATE
                        // runs the callback, while other actions keep only the user-deletion
                        // result.
                        notify |= groupEvent;
                    } break;
                }
                if (notify) runnable.run();
            }
        }));
    }
}
