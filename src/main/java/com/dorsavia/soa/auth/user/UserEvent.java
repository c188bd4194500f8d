package com.dorsavia.soa.auth.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.soa.User;

import java.util.Collection;

/**
 * An object that holds information about user management events
 *
 */
public interface UserEvent {

    /**
     * SNAPSHOT exists both as a type and as an action, so a test on one enum does not cover the
     * other.
     */
    enum Type {
        SNAPSHOT, GROUP, USER, PERM, PROP
    }

    enum Action {
        SNAPSHOT, INSERT, UPDATE, DELETE
    }

    /**
     * @return the collection of users on which event acted
     */
    Collection<User> getUsers();

    /**
     * @return the collection of groups on which event acted
     */
    Collection<Group> getGroups();

    /**
     * @return the collection of {@link PermissionSpec} on which event acted
     */
    Collection<PermissionSpec> getPermSpecs();

    /**
     * @return the collection of {@link Property} on which event acted
     */
    Collection<Property> getUserProperties();

    /**
     * @return whether this is a group event
     */
    @JsonIgnore
    default boolean isGroupEvent() {
        // JsonIgnore keeps this derived flag out of serialized events. SNAPSHOT, PERM and PROP
        // events answer false here and in isUserEvent.
        return this.getType() == Type.GROUP;
    }

    /**
     * @return whether this is a user event
     */
    @JsonIgnore
    default boolean isUserEvent() {
        return getType() == Type.USER;
    }

    /**
     * @return the event type
     */
    Type getType();

    /**
     * @return the event action
     */
    Action getAction();

    /**
     * @return whether the collection of {@link User} is about one or more login event
     */
    boolean isLoginEvent();

}
