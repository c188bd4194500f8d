/*
 * Builds a fresh JavaMail session from the server options on every call and sends one message
 * synchronously; any failure reaches the caller as a MessagingException.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail to the server's mail recipients through its SMTP settings, read at each send.
 */
public class MailNotification {
    private final ProcessServer srv;

    public MailNotification(ProcessServer srv) {
        this.srv = srv;
    }

    public void sendMail(String subject, String body) throws MessagingException {
        CSOptions opt = srv.opt;
        Properties props = new Properties();
        props.setProperty("mail.smtp.host", opt.getSmtpHost());
        // Without a configured port, the session uses the JavaMail default.
        if (opt.getSmtpPort() != null) props.setProperty("mail.smtp.port", opt.getSmtpPort());
        // STARTTLS is requested only when the USE_TLSPROTOCOL setting is true.
        if (Settings.USE_TLSPROTOCOL.getBool(opt.getConfig())) props.setProperty("mail.smtp.starttls.enable", "true");
        String user = opt.getSmtpAuthUser(), pwd = opt.getSmtpAuthPassword();
        Authenticator auth = null;
        // The auth user serves as both the envelope sender and the From address. Authentication is
        // switched on only when a password is also set, so a user without a password sends
        // unauthenticated.
        if (user != null) {
            props.setProperty("mail.smtp.from", user);
            if (pwd != null) {
                props.setProperty("mail.smtp.auth", "true");
                auth = new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, pwd);
                    }
                };
            }
        }
        MimeMessage msg = new MimeMessage(Session.getInstance(props, auth));
        if (user != null) msg.setFrom(new InternetAddress(user));
        // Reply-to and recipients are comma-separated address lists parsed by
        // InternetAddress.parse, which throws AddressException, a MessagingException, on malformed
        // input.
        if (opt.getReplyTo() != null) msg.setReplyTo(InternetAddress.parse(opt.getReplyTo()));
        msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(opt.getMailRecipients()));
        msg.setSubject(subject, "UTF-8");
        msg.setText(body, "UTF-8");
        // Transport.send connects, sends and closes in one blocking call.
        Transport.send(msg);
    }
}
