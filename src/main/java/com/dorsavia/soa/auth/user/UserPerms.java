package com.dorsavia.soa.auth.user;

import com.dorsavia.soa.User;

import java.util.Collection;
import java.util.Set;

/**
 * The accumulation of permissions that are granted to group members
 *
 */
public interface UserPerms {
    /**
     * The star placeholder for 'all' permissions arguments
     */
    String ALL = "*";

    /**
     * The {@link User} from which permissions are computed
     */
    User getUser();

    /**
     * The {@link User} id
     */
    default int getId() {
        // Id, login and group names are read from getUser on every call, so a null user throws
        // NullPointerException.
        return this.getUser().getId();
    }

    /**
     * The {@link User} login
     */
    default String getLogin() {
        return this.getUser().getLogin();
    }

    /**
     * The {@link User}'s groups name
     */
    default Set<String> getGroupNames() {
        // The set the user returns is handed back as is.
        return this.getUser().getGroupNames();
    }

    /**
     * The whole permission collection
     */
    Collection<Permission> getPermissions();

    /**
     * The whole permission collection as user strings
     */
    Set<String> getPermissionStrings();

    /**
     * Test if the user has specified permission
     */
    boolean hasPermission(String permission);

    /**
     * Test if the user has specified permission on a specific argument
     */
    boolean hasPermissionOn(String permission, String argument);

    /**
     * Get permission arguments for the particular permission
     */
    Set<String> getPermArguments(String permission);

    /**
     * Get joined groups permissions and arguments
     */
    Collection<Group> getGroups();

}
