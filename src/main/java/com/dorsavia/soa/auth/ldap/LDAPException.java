/*
 * Checked exception with a message and an optional cause.
 */
package com.dorsavia.soa.auth.ldap;

public class LDAPException extends Exception {

    public LDAPException(String message) {
        super(message);
    }

    public LDAPException(String message, Throwable cause) {
        super(message, cause);
    }
}
