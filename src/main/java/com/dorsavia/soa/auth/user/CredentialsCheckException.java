package com.dorsavia.soa.auth.user;

/**
 * Login / password check failure (unknown login, wrong password, blocked or inactive user)
 */
public class CredentialsCheckException extends Exception {

    public CredentialsCheckException(String message) {
        super(message);
    }
}
