/*
 * Keeps a local cache of users, groups, user properties and permission specs fed by a subscription
 * to UserAuthService, and republishes user changes to its own subscribers as list events. init
 * waits for the service, stores it in uas and binds uasPromise to that outcome; loadAllGroups and
 * loadGroups then open an upstream subscription whose callbacks reach onEvent, which routes each
 * event type to a handler that updates the maps. Each cached user is a UserPerms built by wrap
 * from the current groups map, so group changes force the affected users to be rebuilt. The
 * snapshot promise resolves when a snapshot event arrives and gates getUsers and the snapshot
 * replay to new subscribers, and fire must run on the service's event-queue dispatch thread.
 */
package com.dorsavia.soa.auth.user.impl;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.fmk2.util.evt.ListEventImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.AbstractAPI;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.ServiceMetaEvent;
import com.dorsavia.soa.ServiceStatus;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.Group;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.Permission;
import com.dorsavia.soa.auth.user.PermissionSpec;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.UserEvent;
import com.dorsavia.soa.auth.user.UserPerms;
import com.dorsavia.soa.rv.RendezvousAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

public class PermAPIImpl extends AbstractAPI<PermAPI> implements PermAPI {
    private static final Log log = Logging.get(PermAPIImpl.class);
    /**
     * Current upstream subscription; each resubscribe cancels the previous one once it resolves
     * and replaces it.
     */
    private Promise<Subscription> subscription;
    /**
     * Resolved with the group values by onSnapshot; a new pending promise replaces it when a
     * resubscribe happens after an earlier snapshot already resolved.
     */
    private PromiseImpl<Collection<Group>> snapshot = new PromiseImpl<>();

    private UserAuthService uas;
    /**
     * True while the upstream subscription covers every group; mergeGroups then returns null so
     * loadGroups does not resubscribe.
     */
    private boolean allGroupsSubscribed;
    /**
     * Group names requested through loadGroups; the shown code only adds to it, so each
     * resubscribe asks for the union of all names requested so far.
     */
    private final HashSet<String> subscribedGroups = new HashSet<>();
    /**
     * Keyed by login, while usersById holds the same UserPerms keyed by id; addOrUpdateUser and
     * removeUser keep both in step.
     */
    private final Hashtable<String, UserPerms> users = new Hashtable<>();
    private final Hashtable<Integer, UserPerms> usersById = new Hashtable<>();
    private final Hashtable<String, Group> groups = new Hashtable<>();
    private final Hashtable<String, Property<?>> props = new Hashtable<>();
    private final ConcurrentMap<String, PermissionSpec> permSpecs = new ConcurrentHashMap<>();

    /**
     * Completes once init has found UserAuthService; the load and subscribe methods chain on it so
     * calls made earlier wait instead of failing.
     */
    private final Promise<UserAuthService> uasPromise = new PromiseImpl<>();

    public PermAPIImpl(SOAContext ctx) {
        super(ctx, PermAPI.class);
    }

    @Override
    public void init(SOAContext context) throws Exception {
        // Waits for UserAuthService to have users, queries the service, then stores it, listens
        // for its status changes and reports this API ready.
        this.uasPromise.bindOutcome(
            RendezvousAPI.get(ctx)
                         .waitForUsers(UserAuthService.class)
                         .thenCompose(ignored -> ctx.queryService(UserAuthService.class))
                         .then(uas -> {
                             this.uas = uas;
                             uas.getServiceManager().addListener(this::onUasMetaEvent);
                             fireReady();
                         })
        );
    }

    /**
     * Resubscribes after the service comes back to READY, with the same scope as before; other
     * statuses only log.
     */
    private void onUasMetaEvent(ServiceMetaEvent e) {
        if (e.getStatus() != ServiceStatus.READY) {
            log.info("UserAuthService not ready => clear cache");
            return;
        }

        if (allGroupsSubscribed) {
            // Reset first, because loadAllGroups returns early while the flag is true and would
            // skip the new subscription.
            allGroupsSubscribed = false;
            log.info("UserAuthService ready => sync all groups");
            loadAllGroups();
        } else if (subscribedGroups != null) {
            log.info("UserAuthService ready => sync groups %s", subscribedGroups);
            loadGroups(subscribedGroups.toArray(new String[0]));
        }
    }

    @Override
    public Collection<UserPerms> getUsers(String group) {
        synchronized (users) {
            // Filters a snapshot of the cache by group membership and returns a new list, so later
            // cache changes do not show through it.
            return users.values().stream().filter(u -> u.getGroupNames().contains(group)).collect(Collectors.toList());
        }
    }

    @Override
    public Promise<Collection<Group>> loadAllGroups() {
        return uasPromise.thenCompose(uas -> {
            synchronized (this) {
                if (log.isDebugEnabled()) log.debug("loadAllGroups");

                // A second call while all groups are subscribed reuses the current snapshot
                // promise without touching the upstream subscription.
                if (allGroupsSubscribed) return snapshot;
                allGroupsSubscribed = true;

                if (subscription != null) subscription.then(Subscription::cancel);
                // A still-pending snapshot promise is kept so callers already waiting on it are
                // resolved by the next snapshot.
                if (!snapshot.isPending()) snapshot = new PromiseImpl<>();

                subscription = uas.subscribeAllGroups(this::onEvent);
                // The returned promise completes only after the subscription is set up and its
                // snapshot has been applied.
                return subscription.thenCompose(s -> snapshot);
            }
        });
    }

    @Override
    public Promise<Collection<Group>> loadGroups(String... groups) {
        return uasPromise.thenCompose(uas -> {
            synchronized (this) {
                if (log.isDebugEnabled()) log.debug("loadGroups %s", Arrays.toString(groups));

                String[] mergedGroups = mergeGroups(groups);
                // Null means nothing new to subscribe, either because all groups are covered or no
                // name was added, so the current snapshot is returned as is.
                if (mergedGroups == null) return snapshot;

                if (subscription != null) subscription.then(Subscription::cancel);
                if (!snapshot.isPending()) snapshot = new PromiseImpl<>();

                subscription = uas.subscribeGroups(this::onEvent, mergedGroups);
                return subscription.thenCompose(s -> snapshot);
            }
        });
    }

    /**
     * Add groups to subscribedGroups and return the complete list of merged groups
     * or null if there no need to call UserAuthService.subscribeGroups().
     *
     * @param groups groups to be merged with subscribedGroups
     * @return the complete list of merged groups
     * or null if there no need to call UserAuthService.subscribeGroups()
     */
    private String[] mergeGroups(String[] groups) {
        if (allGroupsSubscribed) return null;

        // For example, with {a} already subscribed, [a, b] adds b and returns both names, while
        // [a] changes nothing and returns null.
        boolean changed = false;
        for (String group : groups) {
            changed |= subscribedGroups.add(group);
        }

        if (changed) return subscribedGroups.toArray(new String[0]);
        return null;
    }

    private void onEvent(UserEvent e) {
        if (log.isDebugEnabled()) log.debug("Received event: " + e);
        // Login events carry no cache change and are dropped before the type switch.
        if (e.isLoginEvent()) {
            if (log.isDebugEnabled()) log.debug("Ignoring 'login' event");
            return;
        }

        switch (e.getType()) {
            case SNAPSHOT:
                onSnapshot(e);
                break;
            case GROUP:
                onGroupEvent(e);
                break;
            case USER:
                onUserEvent(e);
                break;
            case PROP:
                onPropEvent(e);
                break;
            case PERM:
                onPermSpecEvent(e);
                break;
            default:
                log.debug("ignoring event type %s", e.getType());
                break;
        }
    }

    private void onPermSpecEvent(UserEvent e) {
        // Specs are keyed by name, so any non-delete action inserts or replaces the entry of that
        // name.
        if (e.getAction() == UserEvent.Action.DELETE) {
            for (PermissionSpec permSpec : e.getPermSpecs()) {
                permSpecs.remove(permSpec.getName());
            }
        } else {
            for (PermissionSpec permSpec : e.getPermSpecs()) {
                permSpecs.put(permSpec.getName(), permSpec);
            }
        }
    }

    private void onPropEvent(UserEvent e) {
        if (e.getAction() == UserEvent.Action.DELETE) {
            for (Property<?> prop : e.getUserProperties()) {
                props.remove(prop.getName());
            }
        } else {
            for (Property<?> prop : e.getUserProperties()) {
                props.put(prop.getName(), prop);
            }
        }
    }

    private void onGroupEvent(UserEvent e) {
        if (log.isDebugEnabled()) log.debug("onGroupEvent " + e);
        // Collects the names of valid groups touched by this event so the users in them can be
        // rebuilt afterwards.
        HashSet<String> updated = new HashSet<>();
        if (e.getAction() == UserEvent.Action.DELETE) {
            for (Group grp : e.getGroups()) {
                if (isValid(grp)) {
                    removeGroup(grp);
                    updated.add(grp.getName());
                }
            }
        } else {
            for (Group grp : e.getGroups()) {
                if (isValid(grp)) {
                    addOrUpdateGroup(grp);
                    updated.add(grp.getName());
                }
            }
        }
        // Runs after the groups map has changed, so the rebuilt users see the new group
        // definitions.
        fireEventsForGroups(updated);
    }

    private void fireEventsForGroups(HashSet<String> groups) {
        ArrayList<UserPerms> updated = new ArrayList<>();
        // Each matching user is wrapped again from its User so its group set and permission map
        // follow the changed groups; a deleted group no longer resolves and is dropped with a
        // warning.
        users.forEach((login, u) -> {
            if (u.getUser().isInOneGroup(groups)) {
                UserPerms user = wrap(u.getUser());
                updated.add(user);
                addOrUpdateUser(user);
            }
        });
        // Only fires when at least one cached user belonged to an updated group.
        if (!updated.isEmpty()) {
            fire(new ListEventImpl<>(this, UserPerms.class, ListEvent.Type.UPDATE, updated));
        }
    }

    private void onUserEvent(UserEvent e) {
        if (log.isDebugEnabled()) log.debug("onUserEvent " + e);
        if (e.getAction() == UserEvent.Action.DELETE) {
            ArrayList<UserPerms> deleted = new ArrayList<>();
            for (User user : e.getUsers()) {
                deleted.add(removeUser(user));
            }
            fire(new ListEventImpl<>(this, UserPerms.class, ListEvent.Type.DELETE, deleted));
        } else {
            ArrayList<UserPerms> updated = new ArrayList<>();
            for (User user : e.getUsers()) {
                UserPerms up = wrap(user);
                updated.add(up);
                addOrUpdateUser(up);
            }
            // INSERT maps to INSERT; every other non-delete action is reported as UPDATE.
            ListEvent.Type type = e.getAction() == UserEvent.Action.INSERT ? ListEvent.Type.INSERT : ListEvent.Type.UPDATE;
            fire(new ListEventImpl<>(this, UserPerms.class, type, updated));
        }
    }

    private void onSnapshot(UserEvent e) {
        // A snapshot replaces the cache, so users, groups and properties are emptied first.
        clear();

        // Groups are loaded before users because wrap resolves each user's group names against
        // this map.
        for (Group grp : e.getGroups()) {
            if (isValid(grp)) {
                addOrUpdateGroup(grp);
            } else {
                log.warn("Ignoring invalid group %s", grp);
            }
        }

        for (User user : e.getUsers()) {
            if (isValid(user)) {
                addOrUpdateUser(wrap(user));
            } else {
                log.warn("Ignoring invalid user %s", user);
            }
        }

        for (Property<?> prop : e.getUserProperties()) {
            props.put(prop.getName(), prop);
        }

        for (PermissionSpec permSpec : e.getPermSpecs()) {
            permSpecs.put(permSpec.getName(), permSpec);
        }

        fire(getSnapshotEvent());
        // Resolves waiting load and getUsers callers only on the first snapshot after a new
        // pending promise was made.
        if (snapshot.isPending()) snapshot.resolve(groups.values());
    }

    private static boolean isValid(Group grp) {
        return grp.getName() != null;
    }

    private static boolean isValid(User user) {
        return user.getLogin() != null;
    }

    /**
     * permSpecs is not emptied here; snapshot specs are put over the existing entries.
     */
    protected void clear() {
        users.clear();
        usersById.clear();
        groups.clear();
        props.clear();
    }

    /**
     * Groups the user names but that are missing from the cache are logged and left out of the
     * wrapped user.
     */
    private UserPerms wrap(User user) {
        Set<String> groupNames = user.getGroupNames();
        Set<Group> groups = groupNames.stream().map(groupName -> {
            Group group = this.groups.get(groupName);
            if (group == null) {
                log.warn("User %s belongs to a group that doesn't exist: %s", user, groupName);
            }
            return group;
        }).filter(Objects::nonNull).collect(Collectors.toSet());
        return new UserPermsImpl(user, groups, getPermissions(groupNames));
    }

    /**
     * For example, group A with transitive x arg 1 and group B with transitive x arg 2 and plain y
     * give {x=[1, 2], y=[]}; a non-transitive permission gets its name with an empty argument set.
     */
    private Map<String, Set<String>> getPermissions(Set<String> groupNames) {
        Map<String, Set<String>> res = new HashMap<>();
        for (String groupName : groupNames) {
            if (groupName != null) {
                Group group = this.groups.get(groupName);
                if (group != null) {
                    Collection<Permission> permissions = group.getPermissions();
                    for (Permission permission : permissions) {
                        String permName = permission.getName();
                        Set<String> args = res.computeIfAbsent(permName, k -> new HashSet<>());
                        if (permission.isTransitive()) args.add(permission.getArgument());
                    }
                }
            }
        }
        return res;
    }

    private void addOrUpdateGroup(Group grp) {
        groups.put(grp.getName(), grp);
    }

    private void removeGroup(Group grp) {
        groups.remove(grp.getName());
    }

    private void addOrUpdateUser(UserPerms user) {
        if (log.isDebugEnabled()) log.debug("addOrUpdateUser %s", user);
        // Same login or id replaces the previous entry, so an update is a plain put.
        users.put(user.getLogin(), user);
        usersById.put(user.getId(), user);
    }

    private UserPerms removeUser(User user) {
        if (log.isDebugEnabled()) log.debug("removeUser %s", user);
        // Only users with a login are removed; otherwise null is returned and the id map is left
        // as it was.
        if (isValid(user)) {
            usersById.remove(user.getId());
            return users.remove(user.getLogin());
        } else {
            log.warn("Not removing invalid user %s", user);
            return null;
        }
    }

    protected void fire(ListEvent<UserPerms> e) {
        // Subscribers expect events from the service's dispatch thread; the assertion only fires
        // when Java assertions are enabled.
        assert getEventQueue().isDispatchThread() :
                String.format("Called from %s instead of %s",
                        Thread.currentThread().getName(),
                        getEventQueue().getDispatchThread().getName()
                );
        if (log.isDebugEnabled()) log.debug("fire %s", e);
        // Each PermAPISubscription catches its subscriber's exceptions, so one failing subscriber
        // does not stop delivery to the rest.
        for (PermAPISubscription s : subscriptions) {
            s.fire(e);
        }
    }

    @Override
    public EventQueue getEventQueue() {
        // uas is assigned only in init's chain, so calling this before the service is found throws
        // a NullPointerException.
        return uas.getEventQueue();
    }

    @Override
    public UserPerms getUser(String login, boolean strict) {
        // A null login is treated as unknown; with strict set, an unknown login throws instead of
        // returning null.
        UserPerms user = login != null ? users.get(login) : null;
        if (user == null && strict) throw new RuntimeException("Unknown user: " + login);
        return user;
    }

    @Override
    public UserPerms getUser(int id) {
        return usersById.get(id);
    }

    @Override
    public Promise<Collection<UserPerms>> getUsers() {
        // Waits for the snapshot, then copies the user values on the event queue so the copy is
        // not taken while handlers change the map.
        return snapshot.thenCompose(ignored ->
            Promise.applyAsync(getEventQueue(), () -> new ArrayList<>(users.values()))
        );
    }

    @Override
    public Set<String> getGroupNames() {
        return new HashSet<>(groups.keySet());
    }

    @Override
    public Group getGroup(String name) {
        return groups.get(name);
    }

    private final Vector<PermAPISubscription> subscriptions = new Vector<>();

    @Override
    public Promise<Subscription> subscribe(Subscriber<ListEvent<UserPerms>> lis) {
        // The subscriber's onSubscribe runs inside this constructor, before the subscription is
        // registered or its promise resolved.
        PermAPISubscription sub = new PermAPISubscription(this::removeSubscription, lis);
        // Registration runs on the event queue so it cannot interleave with fire, which iterates
        // subscriptions on that thread.
        uasPromise.then(uas -> uas.getEventQueue().invokeLater(() -> {
            subscriptions.add(sub);
            sub.promise.resolve(sub);
            // A subscriber added after a snapshot has arrived gets the current users as a SNAPSHOT
            // event, sent only to it.
            if (!snapshot.isPending()) sub.fire(getSnapshotEvent());
        }));
        return sub.promise;
    }

    private void removeSubscription(PermAPISubscription groupSubscription) {
        subscriptions.remove(groupSubscription);
    }

    private ListEventImpl<UserPerms> getSnapshotEvent() {
        // Copies the users into a new list so later cache changes do not alter an event already
        // sent.
        return new ListEventImpl<>(this, UserPerms.class, ListEvent.Type.SNAPSHOT, new ArrayList<>(users.values()));
    }

    @Override
    public Promise<User> checkPassword(String login, String password) {
        return this.uas.checkPassword(login, password);
    }

    @Override
    public Schema getUserProperties() {
        // Builds a new schema from the cached user properties on each call.
        SchemaImpl s = new SchemaImpl();
        props.forEach((n, p) -> s.addProperty(p));
        return s;
    }

    @Override
    public PermissionSpec getPermissionSpec(String name) {
        PermissionSpec perm = permSpecs.get(name);
        // Unknown names throw NoSuchElementException rather than returning null.
        if (perm == null) throw new NoSuchElementException(name);
        return perm;
    }
}
