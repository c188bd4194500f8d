/*
 * Declares the configuration properties read by the LDAP credential checker, each built through P
 * with its key, whether it is required, an optional default and its value type. The two schemas
 * are built from these declarations.
 */
package com.dorsavia.soa.auth.ldap;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.LongPty;
import com.dorsavia.fmk2.util.cfg.Node;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.PasswordPty;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;

/**
 * Settings of the LDAP credential checker module (same keys as the process server's LDAP settings)
 */
public interface S {
    /**
     * Server URL, base DN and search attribute are the three required top-level settings; every
     * other key may be left out.
     */
    StringPty AUTHENTICATION_LDAP_URL = P.p("authentication.ldap.url").reqd().str();
    StringPty AUTHENTICATION_LDAP_DN_BASE = P.p("authentication.ldap.dnBase").reqd().str();
    StringPty AUTHENTICATION_LDAP_SEARCH_ATTRIBUTE = P.p("authentication.ldap.searchAttribute").reqd().str();
    StringPty AUTHENTICATION_LDAP_BIND_DN = P.p("authentication.ldap.bindDN").str();
    PasswordPty AUTHENTICATION_LDAP_BIND_PASSWORD = P.p("authentication.ldap.bindPassword").passwd();
    /**
     * Defaults to simple authentication; the key store and trust store settings below have no
     * default.
     */
    StringPty AUTHENTICATION_LDAP_BIND_SECURITY_AUTHENTICATION = P.p("authentication.ldap.bindSecurityAuthentication").def("simple").str();
    StringPty AUTHENTICATION_LDAP_BIND_EXTERNAL_KEY_STORE = P.p("authentication.ldap.bindExternalKeyStore").str();
    PasswordPty AUTHENTICATION_LDAP_BIND_EXTERNAL_KEY_STORE_PASSWORD = P.p("authentication.ldap.bindExternalKeyStorePassword").passwd();
    StringPty AUTHENTICATION_LDAP_BIND_TRUST_STORE = P.p("authentication.ldap.bindTrustStore").str();
    PasswordPty AUTHENTICATION_LDAP_BIND_TRUST_STORE_PASSWORD = P.p("authentication.ldap.bindTrustStorePassword").passwd();
    /**
     * Both timeouts default to 1000 when not set.
     */
    LongPty AUTHENTICATION_LDAP_READ_TIMEOUT = P.p("authentication.ldap.read.timeout").def("1000").lng();
    LongPty AUTHENTICATION_LDAP_CONNECT_TIMEOUT = P.p("authentication.ldap.connect.timeout").def("1000").lng();
    /**
     * Group synchronization stays off unless set to true; the group member attribute defaults to
     * member.
     */
    BoolPty AUTHENTICATION_LDAP_SYNCHRONIZATION_ENABLED = P.p("authentication.ldap.synchronization.enabled").def("false").bool();
    StringPty AUTHENTICATION_LDAP_SYNCHRONIZATION_GROUP_ORGANISATIONAL_UNIT = P.p("authentication.ldap.synchronization.groupOrganisationalUnit").str();
    StringPty AUTHENTICATION_LDAP_SYNCHRONIZATION_LDAP_GROUP_MEMBER_FIELD_NAME = P.p("authentication.ldap.synchronization.ldapGroupMemberFieldName").def("member").str();

    /**
     * Repeated mapping entries, none of them required, each pairing an LDAP group DN with a group
     * name; both keys are required within an entry.
     */
    @Node(min = 0)
    interface ldapSyncGroupMapping {
        StringPty LDAP_GROUP_DN = P.p("ldapGroupDN").reqd().str();
        StringPty H3_GROUP_NAME = P.p("groupName").reqd().str();
        Schema _SCHEMA = Schema.create(ldapSyncGroupMapping.class);
    }

    Schema _SCHEMA = Schema.create(S.class);
}
