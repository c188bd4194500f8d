/*
 * Describes one user's data as read from storage or from JSON, where Jackson builds it as a
 * UserInfoImpl. The static toUserImpl copies that data field by field into a new UserImpl, and
 * only four fields can be changed afterwards through setters.
 */
package com.dorsavia.soa.auth.user;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.impl.UserInfoImpl;
import com.dorsavia.soa.impl.UserImpl;

/**
 * The encapsulation of user informations, used by the underlying service / service provider / service factory
 *
 */
@JsonDeserialize(as = UserInfoImpl.class)
public interface UserInfo {
    
    /**
     * Converts specified {@link UserInfo} into an {@link UserImpl}
     */
    public static UserImpl toUserImpl(UserInfo info) {
        // Id, login and password go to the constructor and every other getter is copied by its own
        // setter call, so a getter added here is not carried over unless a matching call is added.
        UserImpl u = new UserImpl(info.getId(), info.getLogin(), info.getPassword());
        u.addGroups(info.getGroupNames());
        u.setTechnical(info.isTechnical());
        u.setInactive(info.isInactive());
        u.setBlocked(info.isBlocked());
        u.setPasswordUpdateTimestamp(info.getPasswordUpdateTimestamp());
        u.setLastConnectionTimestamp(info.getLastConnectionTimestamp());
        u.setFailedLoginCount(info.getFailedLoginCount());
        u.setProperties(info.getProperties());
        u.setHash(info.getHash());
        u.setSalt(info.getSalt());
        u.setAuthentication(info.getAuthentication());
        return u;
    }

    String getLogin();

    int getId();

    String getPassword();

    Config getProperties();

    String[] getGroupNames();

    boolean isTechnical();

    boolean isInactive();

    boolean isBlocked();

    long getPasswordUpdateTimestamp();

    long getLastConnectionTimestamp();

    long getFailedLoginCount();

    String getHash();

    String getSalt();

    User.Authentication getAuthentication();

    /**
     * Only id, password, authentication and properties have setters here; every other field is
     * read-only through this interface.
     */
    void setId(int id);

    void setPassword(String password);

    void setAuthentication(User.Authentication authentication);

    void setProperties(Config props);
}
