/*
 * Derives supervisor-to-slave relations from PermAPI user events and pushes them to listeners. A
 * user is a slave in each of its groups that carries slavePermission and supervises each group
 * named in its masterPermission arguments; groups caches both sets per group name. Each event
 * updates those sets, then sends every affected supervisor userUpdated with its recomputed slaves,
 * or an inactive update if it was deleted.
 */
package com.dorsavia.soa.auth.user.impl.util;

import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserPerms;
import com.dorsavia.soa.impl.AbstractToolWithPromise;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

public class SuperUserManager extends AbstractToolWithPromise<SuperUserManager> {
    private final static Log log = Logging.get(SuperUserManager.class);

    /**
     * Subscribing here means state fills as soon as the manager exists; onReady stays pending
     * until a SNAPSHOT arrives.
     */
    public SuperUserManager(SOAContext ctx, String slavePermission, String masterPermission) {
        super(ctx);
        this.slavePermission = slavePermission;
        this.masterPermission = masterPermission;
        this.permAPI = PermAPI.get(ctx);
        permAPI.loadAllGroups();
        permAPI.subscribe(this::onUserEvent);
    }

    private final Hashtable<String, GroupUserPerms> groups = new Hashtable<>();
    private final PermAPI permAPI;
    private final Vector<Listener> listeners = new Vector<>();
    private final String slavePermission;
    private final String masterPermission;

    public void addListener(Listener listener) {
        listeners.add(listener);
        // Replays current state to the new listener alone: each distinct supervisor in any group
        // gets one active update, with slaves computed when the queued task runs.
        permAPI.getEventQueue().testInvokeLater(() -> {
            groups.values().stream().
                flatMap(g -> g.getSupervisors().stream()).
                distinct().
                forEach(user -> {
                    Collection<UserPerms> monitoredUsers = getSlaveUsers(user);
                    listener.userUpdated(true, user, monitoredUsers);
                });
        });
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void onUserEvent(ListEvent<UserPerms> e) {
        switch (e.getType()) {
            case INSERT:
            case UPDATE:
                updateUsers(e.elements());
                break;
            case SNAPSHOT:
                // Clearing first makes the snapshot the full state, so users missing from it drop
                // out.
                groups.clear();
                updateUsers(e.elements());
                // Only the first snapshot resolves readiness.
                if (onReady().isPending()) fireReady();
                break;
            case DELETE:
                deleteUsers(e.elements());
                break;
        }
    }

    /**
     * Deleted supervisors leave their groups before the refresh step, so they get only the
     * inactive update, while remaining supervisors of groups that lost members get shrunken slave
     * lists.
     */
    private void deleteUsers(Collection<UserPerms> users) {
        // 1. Collect all groups to be updated
        HashSet<GroupUserPerms> updatedGroups = new HashSet<>();
        HashSet<UserPerms> deletedSupervisors = new HashSet<>();
        for (UserPerms user : users) {
            // remove from slave groups
            user.getGroups().stream()
                .filter(g -> g != null && g.hasPermission(slavePermission))
                .forEach(g -> {
                    // remove slave
                    GroupUserPerms groupInfo = getGroupInfo(g.getName());
                    groupInfo.removeMember(user);
                    updatedGroups.add(groupInfo);
                });
            // remove supervisors
            for (String g : user.getPermArguments(masterPermission)) {
                getGroupInfo(g).removeSupervisor(user);
                deletedSupervisors.add(user);
            }
        }

        // notify deleted supervisors
        deletedSupervisors.forEach(this::disableSupervisor);

        // 2. Register all supervisors
        updatedGroups.stream().flatMap(g -> g.getSupervisors().stream()).distinct().forEach(this::refreshSupervisor);
    }

    /**
     * Runs three passes: register group entries, rebuild memberships, then reconcile supervisor
     * status; supervisors of groups whose membership changed are refreshed too, as their slave
     * lists change though their status does not.
     */
    private void updateUsers(Collection<UserPerms> users) {
        // 1. Collect all groups to be updated
        HashSet<GroupUserPerms> updatedGroups = new HashSet<>();
        HashSet<UserPerms> updatedSupervisors = new HashSet<>();


        // put all groups
        for (UserPerms user : users) {
            // The supervisor pass below walks only names already in groups, so a masterPermission
            // argument naming a group not yet in groups is not recorded.
            user.getGroups().forEach(gi -> getGroupInfo(gi.getName()));
        }

        // process
        for (UserPerms user : users) {
            // drop the user from the groups it was a member of, then add it to its slave groups
            groups.values().forEach(gi -> { if (gi.removeMember(user)) updatedGroups.add(gi); });
            // add slaves
            user.getGroups().stream().
                filter(g -> g != null && g.hasPermission(slavePermission)).
                forEach(g -> {
                    GroupUserPerms groupInfo = getGroupInfo(g.getName());
                    groupInfo.addMember(user);
                    updatedGroups.add(groupInfo);
                });
        }

        for (UserPerms user : users) {

            Collection<String> monitoredGroups = new HashSet<>(user.getPermArguments(masterPermission));
            // process supervisors
            groups.forEach((g, gi) -> {
                // Compared by login because the stored supervisor may be an older instance of the
                // same user.
                boolean wasSupervisor = gi.getSupervisors().stream().anyMatch(u -> Objects.equals(u.getLogin(), user.getLogin()));
                boolean isSupervisor = monitoredGroups.contains(g);
                // Only a change of status marks the user: with a and b both known, arguments going
                // from [a] to [b] remove it from a, add it to b, and refresh it once.
                if (wasSupervisor != isSupervisor) {
                    if (isSupervisor) {
                        gi.addSupervisor(user);
                    } else {
                        gi.removeSupervisor(user);
                    }
                    // A user whose masterPermission arguments become empty is still refreshed as
                    // active, with an empty slave list.
                    updatedSupervisors.add(user); // need to update
                }
            });
        }

        // add all supervisors of updated groups
        updatedGroups.forEach(g -> updatedSupervisors.addAll(g.getSupervisors()));

        // 2. Register all supervisors
        updatedSupervisors.forEach(this::refreshSupervisor);
    }

    private void refreshSupervisor(UserPerms user) {
        Collection<UserPerms> monitoredUsers = getSlaveUsers(user);
        if (log.isDebugEnabled()) {
            log.debug("Refreshing %s: slaves are %s", user, monitoredUsers);
        }
        for (Listener listener : listeners) {
            listener.userUpdated(true, user, monitoredUsers);
        }
    }
    private void disableSupervisor(UserPerms user) {
        for (Listener listener : listeners) {
            listener.userUpdated(false, user, Collections.emptyList());
        }
    }


    /**
     * Union of members of every group named in the supervisor's masterPermission arguments, e.g.
     * a={x,y} and b={y,z} give {x,y,z}; an unknown name creates an empty entry.
     */
    private Collection<UserPerms> getSlaveUsers(UserPerms supervisor) {
        HashSet<UserPerms> res = new HashSet<>();
        for (String g : supervisor.getPermArguments(masterPermission)) {
            res.addAll(getGroupInfo(g).getMembers());
        }
        return res;
    }

    private GroupUserPerms getGroupInfo(String g) {
        return groups.computeIfAbsent(g, gr -> new GroupUserPerms(g));
    }

    /**
     * active is false only for a deleted supervisor, whose slaves are then empty.
     */
    public interface Listener {
        void userUpdated(boolean active, UserPerms supervisor, Collection<UserPerms> slaves);
    }
}
