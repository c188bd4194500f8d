/*
 * Holds the SMTP host, port, TLS flag and optional login credentials as final public fields.
 */
package com.dorsavia.soa.mail;

/**
 * SMTP connection settings of the mail service
 */
public class MailParameters {
    public final String host;
    public final String port;
    public final boolean useTls;
    public final String authUser;
    public final String authPassword;

    public MailParameters(String host, String port, Boolean useTls, String authUser, String authPassword) {
        this.host = host;
        this.port = port;
        // A null useTls counts as false, so the field is true only when true is passed explicitly.
        this.useTls = Boolean.TRUE.equals(useTls);
        this.authUser = authUser;
        this.authPassword = authPassword;
    }
}
