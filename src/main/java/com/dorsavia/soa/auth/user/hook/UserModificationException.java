package com.dorsavia.soa.auth.user.hook;

/**
 * Thrown by a {@link UserModificationHook} to deny a user modification
 */
public class UserModificationException extends Exception {

    public UserModificationException(String message) {
        super(message);
    }
}
