/*
 * Each test starts a local aiosmtpd SMTP process on a free loopback port, registers mail services
 * on a local test server, and sends through them from a bus client. Delivery is checked by reading
 * what the SMTP process writes: its printed output in the first test, and a maildir in the second.
 * The fields toDispose and smtp are shared by a test and tearDown, which runs after each test.
 * Clients are inserted at the front of toDispose so that they are disposed before the server,
 * which was appended first.
 */
package com.dorsavia.soa.mail;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.UserInfoBuilder;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.impl.ibus.srv.ServerContextFactory;
import com.dorsavia.soa.mail.impl.SendMailQueryImpl;
import com.dorsavia.util.Dispose;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/**
 * The mail service over the bus, sending to an SMTP server on loopback (Debian's python3-aiosmtpd,
 * started here; its debugging handler prints each message it receives), and the password reset
 * that mails a temporary password.
 */
public class MailTest {
    /**
     * Timeout in milliseconds for every blocking get on a future in this class.
     */
    static final long T = 20_000;
    /**
     * Disposed in list order by tearDown. The server is appended and clients are inserted at index
     * 0, so clients go first.
     */
    final List<Object> toDispose = new ArrayList<>();
    Process smtp;

    /**
     * Binds port 0 so the system picks an unused port, reads its number and closes the socket, so
     * the caller can bind it afterwards.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @After
    public void tearDown() throws Exception {
        // Contexts are disposed before the SMTP process is stopped, and waitFor blocks until that
        // process has exited.
        Dispose.dispose(toDispose.toArray());
        if (smtp != null) {
            smtp.destroy();
            smtp.waitFor();
        }
    }

    /**
     * Rereads the whole file every 100 ms, for up to 100 tries (about 10 s), and returns all of
     * its content once the text appears. Otherwise it fails the test; the trailing return only
     * satisfies the compiler.
     */
    static String waitFor(File f, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            String s = new String(Files.readAllBytes(f.toPath()));
            if (s.contains(text)) return s;
            Thread.sleep(100);
        }
        fail(text + " not received");
        return null;
    }

    @Test
    public void sendMailOverTheBusAndResetPassword() throws Exception {
        // One port is for the SMTP process and one for the SOA server.
        int smtpPort = freePort(), port = freePort();
        File out = File.createTempFile("smtp", ".txt");
        out.deleteOnExit();
        // The -u flag makes Python write its output unbuffered, so each printed message reaches
        // the file as it arrives. Standard error is merged into the same file.
        smtp = new ProcessBuilder("/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + smtpPort)
                .redirectErrorStream(true).redirectOutput(out).start();
        // Waits until the SMTP process accepts connections. After more than 100 failed attempts,
        // 100 ms apart, the last exception is rethrown.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", smtpPort)) {
                break;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
        SOAContext srv = ServerContextFactory.createLocalTestServer(port, "SRV");
        toDispose.add(srv);
        // The unnamed mail service points at the live SMTP port; get(T) waits until registration
        // completes.
        srv.registerService(new MailServiceImpl(srv, null, new MailParameters("127.0.0.1", "" + smtpPort, false, null, null))).get(T);
        // The service named "down" points at a newly picked port that nothing listens on, so its
        // sends cannot connect.
        srv.registerService(new MailServiceImpl(srv, "down", new MailParameters("127.0.0.1", "" + freePort(), false, null, null))).get(T);

        SOAContext clt = new SOAContextBuilder().processId("CLT").connectToSOA("127.0.0.1", port).get();
        toDispose.add(0, clt);
        MailService mail = clt.queryService(MailService.class).get(T);
        // The result's message is used as the assertion text, so a failed send shows the reason.
        SendMailResults res = mail.sendMail(new SendMailQueryImpl("ops@example.com", "Nightly report", "All jobs succeeded")).get(T);
        assertEquals(res.getMessage(), SendMailResults.Status.OK, res.getStatus());
        // Because waitFor returns the whole output, the subject and recipient checks below run on
        // everything received so far.
        String received = waitFor(out, "All jobs succeeded");
        assertTrue(received, received.contains("Subject: Nightly report"));
        assertTrue(received, received.contains("ops@example.com"));

        // An unreachable SMTP server is reported as a FAILURE status, not as an exception.
        res = clt.queryService(MailService.class, "down").get(T).sendMail(new SendMailQueryImpl("ops@example.com", "x", "y")).get(T);
        assertEquals(SendMailResults.Status.FAILURE, res.getStatus());

        // password reset: a temporary password is mailed to the user's address
        UserAuthService uas = srv.queryService(UserAuthService.class).get(T);
        // Only ann gets an email property; bob is created without one, for the failure case below.
        uas.createUser(new UserInfoBuilder().login("ann").password("old-pw").properties(Configs.create("email", "ann@example.com")).get()).get(T);
        uas.createUser("bob", "bob-pw").get(T);
        assertTrue(clt.isResetPasswordActivated().get(T));
        // The reset returns the address it mailed to, taken from the user's email property.
        assertEquals("ann@example.com", clt.sendResetPassword("ann").get(T).getEmail());
        // The temporary password is read from the message printed by the SMTP process: it is the
        // first non-blank run after the marker text.
        Matcher m = Pattern.compile("temporary password was set for ann: (\\S+)").matcher(waitFor(out, "set for ann"));
        assertTrue(m.find());
        // A separate client logs in with the mailed password, which proves that the reset replaced
        // ann's password.
        SOAContext ann = new SOAContextBuilder().processId("ANN").connectToSOA("127.0.0.1", port).get();
        toDispose.add(0, ann);
        assertEquals("ann", ann.authenticateWithPassword("ann", m.group(1).toCharArray()).get(T).getLogin());
        // Bob has no email property, so the reset fails and its future throws an exception naming
        // the missing mail.
        try {
            clt.sendResetPassword("bob").get(T);
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), e.toString().contains("No mail associated"));
        }
    }

    /** Waits for a message containing text in the maildir that aiosmtpd's Mailbox handler fills. */
    static String landed(File maildir, String text) throws Exception {
        // Scans the maildir's "new" subdirectory on each pass; the loop's update clause sleeps 100
        // ms between passes. A null from listFiles, before the directory exists, counts as empty.
        // The content of the first file holding the text is returned.
        for (int i = 0; i < 100; i++, Thread.sleep(100)) {
            File[] files = new File(maildir, "new").listFiles();
            for (File f : files == null ? new File[0] : files) {
                String s = new String(Files.readAllBytes(f.toPath()));
                if (s.contains(text)) return s;
            }
        }
        // Reached after about 10 s of passes without a match.
        throw new AssertionError(text + " not received");
    }

    @Test
    public void recipientTypesSenderAndSettings() throws Exception {
        int smtpPort = freePort(), port = freePort();
        // The mailbox lives in a fresh temporary directory, next to the process log, so that the
        // whole tree can be deleted at the end.
        File dir = Files.createTempDirectory("maildir").toFile(), box = new File(dir, "box");
        smtp = new ProcessBuilder("/usr/bin/python3", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:" + smtpPort,
                "-c", "aiosmtpd.handlers.Mailbox", box.getPath()).redirectErrorStream(true).redirectOutput(new File(dir, "log")).start();
        SOAContext srv = ServerContextFactory.createLocalTestServer(port, "SRV");
        toDispose.add(srv);
        // The reference is kept so that its parameters can be replaced later. It starts pointed at
        // a port with no listener.
        MailServiceImpl later = new MailServiceImpl(srv, "later", new MailParameters("127.0.0.1", "" + freePort(), false, null, null));
        srv.registerService(later).get(T);
        // The default service sets a sender address, which the mailbox records as the envelope
        // sender.
        srv.registerService(new MailServiceImpl(srv, null, new MailParameters("127.0.0.1", "" + smtpPort, false, "robot@example.com", null))).get(T);
        // An empty host makes a send fail with an exception rather than a status (see the end of
        // this test).
        srv.registerService(new MailServiceImpl(srv, "nohost", new MailParameters("", "25", false, null, null))).get(T);
        SOAContext clt = new SOAContextBuilder().processId("CLT").connectToSOA("127.0.0.1", port).get();
        toDispose.add(0, clt);
        MailService mail = clt.queryService(MailService.class).get(T);
        SendMailResults res = null;
        // This test does not wait for the SMTP port, so the send is retried up to 100 times, 100
        // ms apart, until it returns OK while the process starts.
        for (int i = 0; i < 100 && (res == null || res.getStatus() != SendMailResults.Status.OK); i++, Thread.sleep(100)) {
            // The two comma-separated recipients are sent as Cc.
            res = mail.sendMail(new SendMailQueryImpl("a@example.com,b@example.com", "Copy", "cc body").withRecipientType(RecipientType.Cc)).get(T);
        }
        String m = landed(box, "cc body");
        // Both addresses appear in the Cc header and in the envelope recipients recorded by the
        // mailbox.
        assertTrue(m, m.contains("Cc: a@example.com, b@example.com") && m.contains("X-MailFrom: robot@example.com")
                && m.contains("X-RcptTo: a@example.com, b@example.com"));
        assertEquals(SendMailResults.Status.OK, mail.sendMail(new SendMailQueryImpl("hidden@example.com", "Blind", "bcc body")
                .withRecipientType(RecipientType.Bcc)).get(T).getStatus());
        m = landed(box, "bcc body");
        // A Bcc recipient is only in the envelope: the stored message has no Bcc or To header
        // line.
        assertTrue(m, m.contains("X-RcptTo: hidden@example.com") && !m.contains("\nBcc:") && !m.contains("\nTo:"));
        // new settings apply to later sends
        MailService viaLater = clt.queryService(MailService.class, "later").get(T);
        // The first send through "later" fails because its parameters still point at the dead
        // port.
        assertEquals(SendMailResults.Status.FAILURE, viaLater.sendMail(new SendMailQueryImpl("ops@example.com", "x", "lost")).get(T).getStatus());
        // New parameters are set on the registered instance itself. The next send through the same
        // client proxy reaches the live server without registering again.
        later.withMailParameters(new MailParameters("127.0.0.1", "" + smtpPort, false, null, null));
        assertEquals(SendMailResults.Status.OK, viaLater.sendMail(new SendMailQueryImpl("ops@example.com", "x", "now delivered")).get(T).getStatus());
        landed(box, "now delivered");
        // An empty host surfaces as an exception from the future, carrying a "no host to connect
        // to" message.
        try {
            clt.queryService(MailService.class, "nohost").get(T).sendMail(new SendMailQueryImpl("ops@example.com", "x", "y")).get(T);
            fail();
        } catch (Exception e) {
            assertTrue(e.toString(), e.toString().contains("no host to connect to"));
        }
        // Reverse path order puts children before their parents, so each directory is empty when
        // it is deleted.
        Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
}
