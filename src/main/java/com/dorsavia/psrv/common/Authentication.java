package com.dorsavia.psrv.common;

/**
 * How a user is authenticated.
 */
public enum Authentication {
    /**
     * Внутренная автоизация
     */
    NATIVE,
    /**
     * Авторизация по LDAP
     */
    LDAP
}
