package com.dorsavia.soa.auth.ldap;

import com.dorsavia.fmk2.util.Promise;

/**
 * Checks the password of users authenticated through LDAP
 */
public interface LDAPUASPasswordCheck {

    Promise<Boolean> checkPassword(String login, String password);
}
