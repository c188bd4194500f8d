/*
 * Declares the user store and password operations behind authentication, including lookup,
 * creation and update from config, locking and password ageing. The default methods delegate to
 * the abstract ones: getUser(login) requires the user to exist, removeUser(login) fires events,
 * and removeAllUsers removes each listed user one by one.
 */
package com.dorsavia.psrv.http.auth;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.evt.FireListEventsTrait;

import java.io.File;
import java.util.Collection;

public interface AuthManager extends FireListEventsTrait {
    /**
     * @return the corresponding user if the password is correct
     */
    PsrvUser validateUser(String login, String password);

    PsrvUser validateUser(PsrvUser user, String password);

    void ensureValidPassword(PsrvUser user, String password);

    boolean isUserLocked(PsrvUser user);

    void lock(PsrvUser user);

    void unlock(PsrvUser user);

    long getPasswordAge(PsrvUser user);

    long getPasswordExpireIn(PsrvUser user);

    void setPassword(String login, char[] password) throws Exception;

    /**
     * Retrieve user with a given name and fail if user does not exist
     */
    default PsrvUser getUser(String login) {
        return getUser(login, true);
    }

    PsrvUser getUser(String login, boolean required);

    void addUser(PsrvUser user) ;

    PsrvUser addUser(Config cfg);

    PsrvUser addOrUpdateUser(Config cfg);

    PsrvUser addUser(String login) ;

    /**
     * Delegates with fireEvents set to true, so single removals notify listeners.
     */
    default void removeUser(String login) {
        removeUser(login, true);
    }

    /**
     * Remove user
     *
     * @param fireEvents fire events or not
     */
    void removeUser(String login, boolean fireEvents) ;

    void updateUser(PsrvUser user) ;

    Collection<PsrvUser> getUsers();

    File getDir();

    PsrvUser updateUser(String login, Config cfg, boolean fireEvents);

    /**
     * Each removal passes false, so a bulk clear fires no per-user events.
     */
    default void removeAllUsers() {
        for (PsrvUser user : getUsers()) {
            removeUser(user.getLogin(), false);
        }
    }

}
