package com.dorsavia.soa.auth.ldap;

import java.util.Set;

/**
 * Gives the (mapped) groups of an LDAP user
 */
public interface LDAPSynchronization {

    Set<String> getGroups(String login) throws LDAPException;
}
