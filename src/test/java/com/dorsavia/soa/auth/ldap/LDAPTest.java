/*
 * Runs an LDAP directory server as a child process for the whole class. startSlapd makes a
 * self-signed certificate and a trust store, writes a slapd configuration and a seed LDIF built
 * from entry, person and group, and loads it with slapadd. It then starts slapd on free ldap and
 * ldaps ports and waits until the plain port accepts connections. config supplies the
 * authenticator settings that the tests use for direct checks, TLS, server-side credential
 * checking with group sync, and paged counting. stopSlapd stops the process and removes the
 * temporary directory.
 */
package com.dorsavia.soa.auth.ldap;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.UserInfoBuilder;
import com.dorsavia.soa.config.impl.OpaqueConfigImpl;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.impl.ibus.srv.ServerContextFactory;
import com.dorsavia.soa.rv.RendezvousAPI;
import com.dorsavia.util.Dispose;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.naming.Context;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.stream.Stream;

import static org.junit.Assert.*;

/**
 * LDAP authentication against Debian's slapd, started here on loopback with its own
 * configuration and seeded with an LDIF through slapadd.
 */
public class LDAPTest {
    static final long T = 20_000;
    /**
     * ADMIN is the rootdn of the configuration, bound with the password 'secret' written there and
     * used again in config.
     */
    static final String BASE = "dc=example,dc=com", ADMIN = "cn=admin," + BASE;
    static Process slapd;
    static File dir;
    static String url, ldapsUrl;

    @BeforeClass
    public static void startSlapd() throws Exception {
        dir = Files.createTempDirectory("slapd").toFile();
        // The mdb database directory must exist before slapadd writes to it.
        new File(dir, "db").mkdir();
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
                "-addext", "subjectAltName=IP:127.0.0.1", "-keyout", dir + "/key.pem", "-out", dir + "/cert.pem");
        // The trust store is made with the running JDK's keytool; its password must match
        // bindTrustStorePassword in the ldaps test.
        run(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-importcert", "-noprompt",
                "-file", dir + "/cert.pem", "-keystore", dir + "/trust.p12", "-storepass", "changeit");
        // The core, cosine and inetorgperson schemas define the inetOrgPerson and groupOfNames
        // classes used by the seed entries.
        File conf = write("slapd.conf", "include /etc/ldap/schema/core.schema\ninclude /etc/ldap/schema/cosine.schema\n"
                + "include /etc/ldap/schema/inetorgperson.schema\nmodulepath /usr/lib/ldap\nmoduleload back_mdb\n"
                + "TLSCertificateFile " + dir + "/cert.pem\nTLSCertificateKeyFile " + dir + "/key.pem\n"
                + "pidfile " + dir + "/slapd.pid\ndatabase mdb\nsuffix \"" + BASE + "\"\nrootdn \"" + ADMIN + "\"\n"
                + "rootpw secret\ndirectory " + dir + "/db\n");
        // Seeds the base, the people and groups units, three people, a traders group with alice
        // and bob, and an unmapped group with alice only.
        File ldif = write("seed.ldif", entry(BASE, "objectClass: dcObject\nobjectClass: organization\ndc: example\no: Example")
                + entry("ou=people," + BASE, "objectClass: organizationalUnit\nou: people")
                + entry("ou=groups," + BASE, "objectClass: organizationalUnit\nou: groups")
                + person("alice") + person("bob") + person("carol")
                + group("traders", "alice", "bob") + group("unmapped", "alice"));
        // slapadd loads the LDIF offline, before slapd starts on the same database.
        run("/usr/sbin/slapadd", "-f", conf.getPath(), "-l", ldif.getPath());
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        url = "ldap://127.0.0.1:" + port;
        // The second free port is released before slapd binds it, like the first.
        try (ServerSocket s = new ServerSocket(0)) {
            ldapsUrl = "ldaps://127.0.0.1:" + s.getLocalPort();
        }
        // -h lists both listener URLs; -d 0 keeps slapd in the foreground so destroy can stop it,
        // and its output goes to slapd.log.
        slapd = new ProcessBuilder("/usr/sbin/slapd", "-f", conf.getPath(), "-h", url + "/ " + ldapsUrl + "/", "-d", "0")
                .redirectErrorStream(true).redirectOutput(new File(dir, "slapd.log")).start();
        // Retries about every 100 ms and rethrows after more than 100 failed attempts; only the
        // plain port is probed.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                if (i > 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * A blank line ends each LDIF record, so the returned strings can be concatenated.
     */
    static String entry(String dn, String attrs) {
        return "dn: " + dn + "\n" + attrs + "\n\n";
    }

    static String person(String uid) {
        // Each person's password is the uid followed by '-pw', for example 'alice-pw'.
        return entry("uid=" + uid + ",ou=people," + BASE, "objectClass: inetOrgPerson\nuid: " + uid + "\ncn: " + uid + "\nsn: " + uid
                + "\nuserPassword: " + uid + "-pw");
    }

    static String group(String cn, String... members) {
        StringBuilder sb = new StringBuilder("objectClass: groupOfNames\ncn: " + cn);
        for (String m : members) sb.append("\nmember: uid=").append(m).append(",ou=people,").append(BASE);
        return entry("cn=" + cn + ",ou=groups," + BASE, sb.toString());
    }

    static File write(String name, String content) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Reading all output before waitFor keeps a full pipe from stalling the command; a nonzero
     * exit fails with that output as the message.
     */
    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    @AfterClass
    public static void stopSlapd() throws Exception {
        if (slapd != null) {
            slapd.destroy();
            slapd.waitFor();
        }
        run("rm", "-rf", dir.getPath());
    }

    static Config config() {
        // The authenticator binds as ADMIN and searches by uid under the people unit; group sync
        // reads the groups unit.
        Config c = Configs.create("authentication.ldap.url", url, "authentication.ldap.dnBase", "ou=people," + BASE,
                "authentication.ldap.searchAttribute", "uid", "authentication.ldap.bindDN", ADMIN,
                "authentication.ldap.bindPassword", "secret", "authentication.ldap.synchronization.enabled", "true",
                "authentication.ldap.synchronization.groupOrganisationalUnit", "ou=groups," + BASE);
        // Only traders is mapped, to desk; unmapped has no mapping and never shows up as a group.
        c.addNode("ldapSyncGroupMapping", Configs.create("ldapGroupDN", "cn=traders,ou=groups," + BASE, "groupName", "desk"));
        return c;
    }

    @Test
    public void authenticatorSearchesAndBinds() throws Exception {
        LDAPAuthenticator ldap = new LDAPAuthenticator(config());
        assertTrue(ldap.checkCredentials("alice", "alice-pw"));
        assertFalse(ldap.checkCredentials("alice", "wrong"));
        // An empty password is refused, as is a '*' login that would otherwise match like a search
        // wildcard.
        assertFalse(ldap.checkCredentials("alice", ""));
        assertFalse(ldap.checkCredentials("nobody", "x"));
        assertFalse(ldap.checkCredentials("*", "alice-pw"));
        assertEquals(3, ldap.countUsers());
        assertEquals(new HashSet<>(Arrays.asList("alice", "carol")),
                new HashSet<>(Arrays.asList(ldap.filterExistingLDAPUsers(Stream.of("alice", "zed", "carol")))));
        // bob is in traders only, so he maps to desk; carol is in no group and gets an empty set;
        // an unknown user throws LDAPException.
        assertEquals(Collections.singleton("desk"), ldap.getGroups("bob"));
        assertEquals(Collections.emptySet(), ldap.getGroups("carol"));
        try {
            ldap.getGroups("nobody");
            fail();
        } catch (LDAPException expected) {
        }
        Config bad = config();
        // Nothing listens on port 1, so the constructor's connection attempt fails with 'Can't
        // connect'.
        bad.set("authentication.ldap.url", "ldap://127.0.0.1:1");
        try {
            new LDAPAuthenticator(bad);
            fail();
        } catch (LDAPException e) {
            assertTrue(e.getMessage().contains("Can't connect"));
        }
    }

    @Test
    public void usersLogInOverLdapsWithTheConfiguredTrustStore() throws Exception {
        Config c = config();
        c.set("authentication.ldap.url", ldapsUrl);
        // The ldaps connection trusts the self-signed certificate only through this trust store.
        c.set("authentication.ldap.bindTrustStore", dir + "/trust.p12");
        c.set("authentication.ldap.bindTrustStorePassword", "changeit");
        assertTrue(new LDAPAuthenticator(c).checkCredentials("alice", "alice-pw"));
    }

    @Test
    public void serviceChecksPasswordsAndSynchronizesGroups() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SOAContext srv = ServerContextFactory.createLocalTestServer(port, "SRV");
        SOAContext clt = null;
        try {
            LDAPCredentialCheckerBuilder b = new LDAPCredentialCheckerBuilder(srv);
            Config module = Configs.create("instanceId", "1", "builder", LDAPCredentialCheckerBuilder.class.getName());
            module.addNode("config", config());
            OpaqueConfigImpl opaque = new OpaqueConfigImpl(module);
            // Services are reserved before build; the module node carries the instance id, the
            // builder class and the LDAP config.
            b.reserveServices(RendezvousAPI.get(srv), opaque);
            b.build(opaque).get(T);
            UserAuthService uas = srv.queryService(UserAuthService.class).get(T);
            uas.createGroup("desk").get(T);
            uas.addPermissions("desk", "rf.use").get(T);
            uas.createGroup("old").get(T);
            // alice exists beforehand in group old and with LDAP authentication; her login
            // replaces old with the mapped desk, and unmapped adds nothing.
            uas.createUser(new UserInfoBuilder().login("alice").groups("old").authentication(User.Authentication.LDAP).get()).get(T);

            clt = new SOAContextBuilder().processId("CLT").connectToSOA("127.0.0.1", port).get();
            User alice = clt.authenticateWithPassword("alice", "alice-pw".toCharArray()).get(T);
            assertEquals(Collections.singleton("desk"), alice.getGroupNames());
            assertEquals(Collections.singleton("desk"), uas.getUser("alice").get(T).getGroupNames());
            // the session's permissions come from the server's cache
            assertTrue(PermAPI.get(srv).getUser("alice").hasPermission("rf.use"));
            try {
                // A password belonging to another LDAP user is still rejected for alice.
                uas.checkPassword("alice", "bob-pw").get(T);
                fail();
            } catch (Exception e) {
                assertTrue(e.toString(), e.toString().contains("Invalid login or password"));
            }
        } finally {
            // Both contexts are disposed even when an assertion fails; clt may still be null.
            Dispose.dispose(clt, srv);
        }
    }

    @Test
    public void usersAreCountedPageByPage() throws Exception {
        Hashtable<String, String> env = new Hashtable<>();
        // A plain JNDI context bound as ADMIN adds the entries while slapd runs.
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, ADMIN);
        env.put(Context.SECURITY_CREDENTIALS, "secret");
        DirContext ctx = new InitialDirContext(env);
        try {
            ctx.createSubcontext("ou=many," + BASE, new BasicAttributes("objectClass", "organizationalUnit")).close();
            // 120 entries without passwords go under a separate unit, so the seeded people don't
            // affect the count.
            for (int i = 0; i < 120; i++) {
                BasicAttributes a = new BasicAttributes("objectClass", "inetOrgPerson");
                a.put("cn", "u" + i);
                a.put("sn", "u" + i);
                ctx.createSubcontext("uid=u" + i + ",ou=many," + BASE, a).close();
            }
        } finally {
            ctx.close();
        }
        // more users than one page of 100
        Config c = config();
        c.set("authentication.ldap.dnBase", "ou=many," + BASE);
        // All 120 are counted, so counting carries on past the first page of 100 into the next
        // one.
        assertEquals(120, new LDAPAuthenticator(c).countUsers());
    }
}
