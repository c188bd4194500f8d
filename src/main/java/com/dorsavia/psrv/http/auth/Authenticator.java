package com.dorsavia.psrv.http.auth;

/**
 * Authenticator. Used to validate password or init password
 */
public interface Authenticator {
    /**
     * Check if credentials are correct
     *
     * @param user current user
     * @param password password
     * @return true if valid, false otherwise
     */
    boolean checkCredentials(PsrvUser user, String password);

    /**
     * Validates the password to check if it can be used
     *
     * @param user user
     * @param password password to validate
     */
    void validatePasswordBeforeUpdate(PsrvUser user, String password);

}
