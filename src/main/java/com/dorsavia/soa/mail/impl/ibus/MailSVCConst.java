/*
 * Names the sendMail request and fixes the mail protocol version at 1.
 */
package com.dorsavia.soa.mail.impl.ibus;

public interface MailSVCConst {

    String REQ_SENDMAIL = "sendMail";

    int PROTOCOL_VERSION = 1;
}
