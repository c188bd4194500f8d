package com.dorsavia.soa.auth.user;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.soa.Service;
import com.dorsavia.soa.User;
import com.dorsavia.soa.UserCredentials;
import com.dorsavia.soa.auth.user.impl.GroupImpl;
import com.dorsavia.soa.auth.user.impl.UserInfoBuilder;
import com.dorsavia.soa.rv.SupportsRendezvous;

import java.util.Collection;
import java.util.Objects;

/**
 * Service API that exposes user management.
 *
 * <ul>
 * <li>{@link #checkPassword(UserCredentials) check binding}, {@link #checkLogin(String) validate bindings} or even
 * {@link #getUser(String) download} login / password pairs</li>
 * <li>{@link #sendResetPassword(String) Send password resets}, {@link #updatePassword(UserCredentials) update passwords},
 * {@link #createUser(String) create}, {@link #setInactive(String, boolean) activate or disactivate} and
 * {@link #setBlocked(String, boolean) block} login / password pairs</li>
 * <li>A {@link #getUsers() full users snapshot} gets you each login / password pairs full description</li>
 * <li>{@link #createGroup(MetaInfo, Group) Create}, {@link #updateGroup(MetaInfo, Group) update}, and
 * {@link #deleteGroup(MetaInfo, String) delete} groups</li>
 * <li>Populate user groups with each group
 * {@link #getOrCreateGroup(MetaInfo, Group) get registered} and {@link #getGroups() full groups snapshot}</li>
 * <li>{@link #registerPermissionSpecs(PermissionSpec...) Register permission specs} to be able to
 * {@link #addPermissions(String, String...) add} permissions to groups</li>
 * <li>Create user as well as add and remove groups from them</li>
 * <li>{@link #getOrCreateUser(MetaInfo, UserInfo) Upsert users} and declare user properties (and
 * {@link #setUserProperties(String, Config) set} them)</li>
 * <li>Manage a dynamic group list and be notified at runtime on user modification via a
 * {@link #subscribeGroups(Subscriber, String...) subscribable} thru the {@link #getEventQueue() underlying event queue}
 * </ul>
 *
 */
public interface UserAuthService extends Service<UserAuthService>, SupportsRendezvous {

    /**
     * Check the login / password pair
     */
    Promise<User> checkPassword(String login, String pwd);

    /**
     * Check the login / password wrapped in {@link UserCredentials}
     */
    Promise<User> checkPassword(UserCredentials creds);

    /**
     * Creates the user from login
     */
    default Promise<User> createUser(String login) {
        // Only the login is set. The built info goes through createUser(UserInfo), so the default
        // metadata applies.
        return this.createUser(new UserInfoBuilder().login(login).get());
    }

    /**
     * Creates the user from login / password that being a member of (specified) groups
     */
    default Promise<User> createUser(String login, String password, String... groups) {
        // When no groups are given, an empty array reaches the builder.
        return this.createUser(new UserInfoBuilder().login(login).password(password).groups(groups).get());
    }

    /**
     * Create the user from a {@link UserInfo}
     */
    default Promise<User> createUser(UserInfo user) {
        // This and createUser(MetaInfo, UserInfo) call each other. An implementation must override
        // one of the two, or the call recurses until a StackOverflowError.
        return this.createUser(MetaInfo.DEFAULT, user);
    }

    /**
     * Creates the user from a {@link UserInfo} and additional implementation-specific metadata
     */
    default Promise<User> createUser(MetaInfo meta, UserInfo user) {
        // The metadata is ignored here; see createUser(UserInfo) for the override rule.
        return this.createUser(user);
    }

    /**
     * Deletes the user with specified login
     */
    default Promise<User> deleteUser(String login) {
        // Only the metadata variant is abstract, so the deletion logic belongs there.
        return this.deleteUser(MetaInfo.DEFAULT, login);
    }

    /**
     * Delete the user from its login and additional implementation-specific metadata
     */
    Promise<User> deleteUser(MetaInfo info, String login);

    /**
     * Updates the password from a {@link UserCredentials}
     */
    Promise<User> updatePassword(UserCredentials creds);

    /**
     * Sends a reset password on specified login
     */
    Promise<User> sendResetPassword(String login);

    /**
     * Add specified groups to the specified user
     */
    Promise<User> addGroupsToUser(String login, String... groups);

    /**
     * Add specified groups to the specified user and additional implementation-specific metadata
     */
    default Promise<User> addGroupsToUser(MetaInfo meta, String login, String... groups) {
        // The metadata is ignored unless an implementation overrides this method.
        return addGroupsToUser(login, groups);
    }

    /**
     * Remove the specified groups from the spceified user
     */
    Promise<User> removeGroupsFromUser(String login, String... groups);

    /**
     * Remove the specified groups from the spceified user and additional implementation-specific metadata
     */
    default Promise<User> removeGroupsFromUser(MetaInfo meta, String login, String... groups) {
        return removeGroupsFromUser(login, groups);
    }

    /**
     * Returns {@link User} informations from login
     */
    default Promise<User> getUser(String login) {
        // Fetches the whole snapshot and scans it linearly, so each lookup costs a full getUsers
        // call. Objects.equals lets a null login match a user whose login is null. With duplicate
        // logins, the first in iteration order wins. When nothing matches, the stage throws
        // IllegalArgumentException.
        return getUsers()
                .thenApply(us -> us.stream()
                        .filter(u -> Objects.equals(login, u.getLogin()))
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No such user")));
    }

    /**
     * Returns the {@link Group} designated by name
     */
    default Promise<Group> getGroup(String name) {
        // Same linear scan over getGroups as getUser, throwing IllegalArgumentException when no
        // name matches.
        return getGroups().thenApply(groups -> groups.stream()
                .filter(g -> Objects.equals(name, g.getName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No such group")));
    }

    /**
     * Gets (or creates) user from a {@link UserInfo}
     */
    default Promise<User> getOrCreateUser(UserInfo user) {
        // Same mutual delegation as createUser, so one of the two getOrCreateUser variants must be
        // overridden.
        return getOrCreateUser(MetaInfo.DEFAULT, user);
    }

    /**
     * Gets (or creates) user from a {@link UserInfo} with additional implementation-specific metadata
     */
    default Promise<User> getOrCreateUser(MetaInfo meta, UserInfo user) {
        // The metadata is ignored here.
        return getOrCreateUser(user);
    }

    /**
     * Updates the user with the informations from a {@link UserInfo}
     */
    default Promise<User> updateUser(UserInfo user) {
        // The updateUser variants call each other, so one of them must be overridden to avoid
        // endless recursion.
        return updateUser(MetaInfo.DEFAULT, user);
    }

    /**
     * Updates the user from a {@link UserInfo} and additional implementation-specific metadata
     */
    default Promise<User> updateUser(MetaInfo meta, UserInfo user) {
        return updateUser(user);
    }

    /**
     * Updates a {@link Group}
     *
     * @see #createGroup(MetaInfo, Group)
     */
    default Promise<Group> updateGroup(Group group) {
        // The updateGroup variants form the same cycle, so an implementation overrides one.
        return updateGroup(MetaInfo.DEFAULT, group);
    }

    /**
     * Updates a {@link Group} with additional implementation-specific metadata
     *
     * @see #createGroup(MetaInfo, Group)
     */
    default Promise<Group> updateGroup(MetaInfo meta, Group group) {
        return updateGroup(group);
    }

    /**
     * Creates a {@link Group} from name, label
     */
    default Promise<Group> createGroup(String name, String label) {
        // Groups built by these shortcuts are never technical.
        return this.createGroup(MetaInfo.DEFAULT, new GroupImpl(name, label, false));
    }

    /**
     * Creates a {@link Group} from name
     */
    default Promise<Group> createGroup(String name) {
        // The name doubles as the label.
        return this.createGroup(MetaInfo.DEFAULT, new GroupImpl(name, name, false));
    }

    /**
     * Creates a {@link Group}
     */
    default Promise<Group> createGroup(Group group) {
        // Together with createGroup(MetaInfo, Group) this forms a cycle, so one of them must be
        // overridden.
        return this.createGroup(MetaInfo.DEFAULT, group);
    }

    /**
     * Creates a {@link Group} with additional implementation-specific metadata
     *
     */
    default Promise<Group> createGroup(MetaInfo meta, Group group) {
        return createGroup(group);
    }

    /**
     * Deletes a {@link Group} by name
     */
    default Promise<Group> deleteGroup(String name) {
        // The deleteGroup variants call each other, so an implementation provides one.
        return deleteGroup(MetaInfo.DEFAULT, name);
    }

    /**
     * Deletes a {@link Group} by name with additional implementation-specific metadata
     */
    default Promise<Group> deleteGroup(MetaInfo meta, String name) {
        return deleteGroup(name);
    }

    /**
     * Get or create the {@link Group} (not technical) by name, label
     */
    default Promise<Group> getOrCreateGroup(String name, String label) {
        // Defaults to a non-technical group.
        return getOrCreateGroup(name, label, false);
    }

    /**
     * Get or create a (maybe technical) {@link Group} by name, label
     */
    default Promise<Group> getOrCreateGroup(String name, String label, boolean technical) {
        // Goes through getOrCreateGroup(Group), which adds the default metadata.
        return getOrCreateGroup(new GroupImpl(name, label, technical));
    }

    /**
     * Get or create a {@link Group} by name
     */
    default Promise<Group> getOrCreateGroup(String name) {
        // The name doubles as the label, and the group is not technical.
        return getOrCreateGroup(MetaInfo.DEFAULT, new GroupImpl(name, name, false));
    }

    /**
     * Get or create the specified {@link Group}
     */
    default Promise<Group> getOrCreateGroup(Group group) {
        // This and getOrCreateGroup(MetaInfo, Group) call each other, so one must be overridden.
        return getOrCreateGroup(MetaInfo.DEFAULT, group);
    }

    /**
     * Get or create the specified {@link Group}
     */
    default Promise<Group> getOrCreateGroup(MetaInfo meta, Group group) {
        return getOrCreateGroup(group);
    }

    /**
     * Add (implementation-specific) permissions to a group by group name
     */
    Promise<Group> addPermissions(String grp, Permission... perm);

    /**
     * Add (implementation-specific) permissions to a group by group name and additional implementation-specific
     * metadata
     */
    default Promise<Group> addPermissions(MetaInfo info, String grp, Permission... perm) {
        // The metadata is ignored unless overridden.
        return addPermissions(grp, perm);
    }

    /**
     * Add (implementation-specific) permissions collection to a group by group name
     */
    default Promise<Group> addPermissions(String grp, Collection<Permission> perm) {
        // The zero-length array lets toArray allocate one of the right size. A null collection
        // throws NullPointerException.
        return addPermissions(grp, perm.toArray(new Permission[0]));
    }

    /**
     * Add (implementation-specific) permission collection to a group by group name and additional implementation-specific
     * metadata
     */
    default Promise<Group> addPermissions(MetaInfo meta, String grp, Collection<Permission> perm) {
        // Keeps the metadata by going through the metadata varargs variant.
        return addPermissions(meta, grp, perm.toArray(new Permission[0]));
    }

    /**
     * Add (user) permissions strings to a group by group name
     */
    Promise<Group> addPermissions(String grp, String... perm);

    /**
     * Add (user) permissions strings to a group by group name and additional implementation-specific
     * metadata
     */
    default Promise<Group> addPermissions(MetaInfo info, String grp, String... perm) {
        return addPermissions(grp, perm);
    }

    /**
     * Remove the (implementation-specific) permissions from a group by group name
     */
    Promise<Group> removePermissions(String grp, Permission... perm);

    /**
     * Remove the (implementation-specific) permissions from a group by group name and additional implementation-specific
     * metadata
     */
    default Promise<Group> removePermissions(MetaInfo info, String grp, Permission... perm) {
        return removePermissions(grp, perm);
    }

    /**
     * Remove the (implementation-specific) permission collection from a group by group name
     */
    default Promise<Group> removePermissions(String grp, Collection<Permission> perm) {
        // Copies the collection into a sized array, as the addPermissions overload does.
        return removePermissions(grp, perm.toArray(new Permission[0]));
    }

    /**
     * Remove the (implementation-specific) permission collection from a group by group name and additional implementation-specific
     * metadata
     */
    default Promise<Group> removePermissions(MetaInfo info, String grp, Collection<Permission> perm) {
        return removePermissions(grp, perm);
    }

    /**
     * Register the {@link PermissionSpec}
     */
    Promise<?> registerPermissionSpecs(PermissionSpec... spec);

    /**
     * Remove the {@link PermissionSpec}
     */
    Promise<?> removePermissionSpecs(PermissionSpec... perms);

    /**
     * Register the {@link PermissionSpec} collection
     */
    default Promise<?> registerPermissionSpecs(Collection<PermissionSpec> spec) {
        // Copies the collection into a sized array, as the addPermissions overload does.
        return registerPermissionSpecs(spec.toArray(new PermissionSpec[0]));
    }

    /**
     * Register the user's {@link Property}
     */
    Promise<?> registerUserProperties(Property<?>... spec);

    /**
     * Register the user's {@link Property}
     */
    default Promise<?> registerUserProperties(Collection<Property<?>> spec) {
        // Property is generic, so a raw array receives the elements.
        return registerUserProperties(spec.toArray(new Property[0]));
    }

    /**
     * Set specified user properties
     */
    Promise<User> setUserProperties(String login, Config properties);

    /**
     * Set specified user properties and additional implementation-specific metadata
     */
    default Promise<User> setUserProperties(MetaInfo info, String login, Config properties) {
        return setUserProperties(login, properties);
    }

    /**
     * Add specified user properties and additional implementation-specific metadata
     */
    Promise<User> addUserProperties(MetaInfo info, String login, Config properties);

    /**
     * Add specified user properties to designated user
     */
    default Promise<User> addUserProperties(String login, Config properties) {
        // Unlike most pairs here, the metadata variant is the abstract one, and this overload
        // fills in the default metadata.
        return addUserProperties(MetaInfo.DEFAULT, login, properties);
    }

    /**
     * Remove specified user properties and additional implementation-specific metadata
     */
    Promise<User> removeUserProperties(MetaInfo info, String login, Config properties);

    /**
     * Remove specified user properties from designated user
     */
    default Promise<User> removeUserProperties(String login, Config properties) {
        // The metadata variant is abstract here too, and the default metadata is supplied.
        return removeUserProperties(MetaInfo.DEFAULT, login, properties);
    }

    /**
     * Provide the full user list
     */
    Promise<Collection<User>> getUsers();

    /**
     * Provide the full group list
     */
    Promise<Collection<Group>> getGroups();

    /**
     * Subscribe on specified groups to listen user management events
     */
    Promise<Subscription> subscribeGroups(Subscriber<UserEvent> sub, String... groups);

    /**
     * Subscribe on all groups to listen user management events
     */
    Promise<Subscription> subscribeAllGroups(Subscriber<UserEvent> sub);

    /**
     * Provides the {@link EventQueue} used to manage user activity
     */
    EventQueue getEventQueue();

    /**
     * Set the user inactive / active
     */
    Promise<User> setInactive(String login, boolean inactive);

    /**
     * Set the user inactive / active with additional implementation-specific metadata
     */
    default Promise<User> setInactive(MetaInfo info, String login, boolean inactive) {
        // The metadata is ignored unless an implementation overrides this method.
        return setInactive(login, inactive);
    }

    /**
     * Block / unblock user
     */
    Promise<User> setBlocked(String login, boolean blocked);

    /**
     * Block / unblock user with additional implementation-specific metadata
     */
    default Promise<User> setBlocked(MetaInfo info, String login, boolean blocked) {
        // The metadata is ignored unless an implementation overrides this method.
        return setBlocked(login, blocked);
    }

    /**
     * Updates the user's failed login count
     */
    Promise<User> setFailedLoginCount(String login, long failedLoginCount);

    /**
     * Updates the user's failed login count along with implentation-specific metadata
     */
    default Promise<User> setFailedLoginCount(MetaInfo info, String login, long failedLoginCount) {
        return setFailedLoginCount(login, failedLoginCount);
    }

    /**
     * Updates the user's password update timestamp
     */
    Promise<User> setPasswordUpdateTimestamp(String login, long timestamp);

    /**
     * Updates the user's password update timestamp along with implentation-specific metadata
     */
    default Promise<User> setPasswordUpdateTimestamp(MetaInfo info, String login, long timestamp) {
        return setPasswordUpdateTimestamp(login, timestamp);
    }

    /**
     * Updates the user's authentication mechanism
     */
    Promise<User> setAuthentication(String login, User.Authentication authentication);

    /**
     * Updates the user's authentication mechanism along with implentation-specific metadata
     */
    default Promise<User> setAuthentication(MetaInfo info, String login, User.Authentication authentication) {
        return setAuthentication(login, authentication);
    }

    /**
     * Checks the specified login
     */
    Promise<User> checkLogin(String login);
}
