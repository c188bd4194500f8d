/*
 * Builds a JavaMail session from mail parameters and sends one MIME message per query through it.
 * The session is built at construction and rebuilt whenever withMailParameters swaps the
 * parameters. Each send first checks host and port, then recipients, and only then builds the
 * message for Transport to deliver synchronously.
 */
package com.dorsavia.soa.mail;

import com.dorsavia.soa.mail.impl.SendMailQueryImpl;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

public class MailSender {

    private MailParameters mailParameters;
    private Session session;

    @SuppressWarnings("WeakerAccess")
    public MailSender(MailParameters mailParameters) {
        this.mailParameters = mailParameters;
        session = createSession(this.mailParameters);
    }

    /**
     * Replaces parameters and session on this same instance and returns it, so holders such as
     * MailServiceImpl see the change on their next send.
     */
    public MailSender withMailParameters(MailParameters mailParameters){
        this.mailParameters = mailParameters;
        this.session = createSession(this.mailParameters);
        return this;
    }

    @Deprecated
    public void sendMail(String subject, String body, String mailRecipients) throws MessagingException {
        // Simply delegates to the new method with a send mail query
        sendMail(new SendMailQueryImpl(mailRecipients, subject, body));
    }

    /**
     * Missing host, port or recipients raise IllegalStateException, which is unchecked, while
     * delivery problems raise MessagingException.
     */
    public void sendMail(SendMailQuery query) throws MessagingException {
        MailParametersValidation validation = MailParametersValidation.checkParameters(mailParameters);
        if (validation.status == SendMailResults.Status.FAILURE) {
            throw new IllegalStateException(validation.message);
        }
        if (query.getRecipients() == null) {
            throw new IllegalStateException("No mail recipients defined.");
        }

        MimeMessage msg = new MimeMessage(session);
        msg.setSubject(query.getSubject());
        // The header value is the content type's string, then '; charset=', then the query
        // charset, which is UTF-8 unless overridden.
        msg.setContent(query.getMessage(), query.getContentType().getType() + "; charset=" + query.getCharset());
        // The recipients string may list several comma-separated addresses; all are parsed and
        // given the single recipient type from the query.
        msg.setRecipients(getRecipientType(query.getRecipientType()), query.getRecipients());
        Transport.send(msg);
    }

    private Session createSession(MailParameters mailParameters) {
        Properties props = new Properties();

        String smtpHost = fixEmptyAndTrim(mailParameters.host);
        if (smtpHost != null && !smtpHost.isEmpty()) {
            props.setProperty("mail.smtp.host", smtpHost);
        }

        String smtpPort = fixEmptyAndTrim(mailParameters.port);
        if (smtpPort != null) {
            props.setProperty("mail.smtp.port", smtpPort);
        }

        String smtpAuthUser = fixEmptyAndTrim(mailParameters.authUser);
        if (smtpAuthUser != null) {
            props.put("mail.smtp.from", mailParameters.authUser);
        }

        String smtpAuthPass = fixEmptyAndTrim(mailParameters.authPassword);
        if (smtpAuthPass != null) {
            // Authentication is requested only when a non-blank password exists; whether an
            // authenticator is installed depends on the user name alone.
            props.setProperty("mail.smtp.auth", "true");
        }

        if (mailParameters.useTls) {
            props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.ssl.protocols","TLSv1.2");
        }

        props.put("mail.smtp.socketFactory.fallback", "false");

        // Configure timeout for the SMTP transport
        props.put("mail.smtp.timeout", "60000");
        props.put("mail.smtp.connectiontimeout", "60000");

        return Session.getInstance(props,getAuthenticator(smtpAuthUser, fixEmptyAndTrim(mailParameters.authPassword)));
    }

    @SuppressWarnings("Duplicates")
    private static String fixEmptyAndTrim(String s) {
        if (s == null) return null;
        String s1 = s.trim();
        return s1.isEmpty() ? null : s1;
    }

    private static Authenticator getAuthenticator(final String smtpAuthUserName, final String smtpAuthPassword) {
        // Without a user name no authenticator is installed; with one, the password passed along
        // may still be null.
        if (smtpAuthUserName == null) return null;
        return new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(smtpAuthUserName, smtpAuthPassword);
            }
        };
    }

    private static Message.RecipientType getRecipientType(RecipientType soaType) {
        // Cc and Bcc map to their JavaMail counterparts; To, and any other value, falls through to
        // TO.
        switch (soaType){
            case Cc: return Message.RecipientType.CC;
            case Bcc: return Message.RecipientType.BCC;
            default : return Message.RecipientType.TO;
        }
    }
}
