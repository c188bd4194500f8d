/*
 * Checks that mail parameters carry a host and a port before a send, returning an immutable status
 * and message pair; the host is checked first, so parameters missing both report only the missing
 * host.
 */
package com.dorsavia.soa.mail;

public class MailParametersValidation {
    public final String message;
    public final SendMailResults.Status status;

    private MailParametersValidation(SendMailResults.Status status, String message){
        this.message = message;
        this.status = status;
    }

    public static MailParametersValidation checkParameters(MailParameters params) {
        if (params.host == null || params.host.isEmpty()) {
            return new MailParametersValidation(SendMailResults.Status.FAILURE, "Can't send mail, there is no host to connect to");
        }
        if (params.port == null || params.port.isEmpty()) {
            return new MailParametersValidation(SendMailResults.Status.FAILURE, "Can't send mail, there is no port given");
        }
        return new MailParametersValidation(SendMailResults.Status.OK, "We have the data needed to try sending a mail");
    }
}
