package com.dorsavia.psrv.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.fmk2.agent.AgentLauncher;
import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each command group of PsrvClient against a server (and an agent) on loopback. */
public class CliGroupsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static PsrvServer srv;
    static Process agent;
    static File cli, agentHome;
    static long pid = -1;

    static String cli(String... args) throws Exception {
        return Cli.exec(cli, args);
    }

    static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(300);
        }
    }

    static void fails(Class<? extends Exception> type, String... args) throws Exception {
        try {
            cli(args);
            fail(String.join(" ", args));
        } catch (Exception e) {
            if (!type.isInstance(e)) throw e;
        }
    }

    static Map<?, ?> json(String s) throws Exception {
        return new ObjectMapper().readValue(s, Map.class);
    }

    @BeforeClass
    public static void start() throws Exception {
        cli = tmp.newFolder("cli");
        agentHome = new File(tmp.getRoot(), "agent");
        srv = new PsrvServer(new File(tmp.getRoot(), "psrv"), "-allowPkgInstallWithoutDist", "true");
        cli("host", "127.0.0.1");
        cli("config", "port", String.valueOf(srv.httpPort));
        cli("login", "admin", "admin");
        SimpleClient http = new PsrvClient(cli).newHttpClient();
        String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=PKG", new HashMap<>())).get("url");
        http.post(url + "/process", Map.of("name", "Reg", "type", "JAVA_TEMPLATE", "mainClass", "sun.rmi.registry.RegistryImpl",
                "args", "0", "schedulingType", "OFF", "cloneable", "true"));
        http.post(url + "/publish", Map.of("version", "1.0.0"));
        assertEquals("PKG", cli("package", "install", "PKG", "-version", "1.0.0").trim());
        agent = PsrvServer.java(new File(agentHome.getPath() + ".out"), "-DdumpToStd=true", AgentLauncher.class.getName(),
                "-host", "127.0.0.1", "-port", String.valueOf(srv.httpPort), "-home", agentHome.getPath(), "-hostId", "h1");
        waitFor(() -> cli("env", "host", "list").contains("h1"));
    }

    @AfterClass
    public static void stop() throws Exception {
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        if (agent != null) {
            agent.destroy();
            agent.waitFor();
        }
        if (srv != null) srv.close();
    }

    @Test
    public void sessionAndStatus() throws Exception {
        assertTrue(cli("status").contains("Logged user: admin"));
        cli("logout");
        assertTrue(cli("status").contains("You are not logged in!"));
        try {
            cli("login", "admin", "wrong");
            fail();
        } catch (HttpException e) {
            assertEquals(403, e.getResponseCode());
        }
        cli("login", "admin", "admin");
        assertTrue(cli("server", "wait").contains("PSRV is ready"));
        assertTrue(cli("server", "settings").contains("httpPort=" + srv.httpPort));
        assertTrue(cli("failover", "status").contains("enabled=false"));

        // the login timeout is a duration (here 1.5 s), retried while the server does not answer
        cli("profile", "down");
        cli("config", "port", String.valueOf(srv.httpPort + 3));
        long t = System.currentTimeMillis();
        fails(Exception.class, "login", "admin", "admin", "-timeout", "1500ms");
        t = System.currentTimeMillis() - t;
        assertTrue("" + t, t >= 1500 && t < 10_000);
        cli("profile", "default");
    }

    @Test
    public void processCommands() throws Exception {
        assertEquals("REG", cli("process", "list").trim());
        cli("process", "-id", "REG", "set", "xmx=64m");
        cli("process", "-id", "REG", "setenv", "FOO=bar");
        assertTrue(cli("process", "-id", "REG", "setenv").contains("\"FOO\" : \"bar\""));
        cli("process", "-id", "REG", "extraProperties", "zone=eu");
        assertTrue(cli("process", "-id", "REG", "extraProperties").contains("zone=eu"));
        cli("process", "-id", "REG", "log", "com.foo", "-level", "INFO");
        File f = new File(tmp.getRoot(), "f.txt");
        Files.writeString(f.toPath(), "hello");
        cli("process", "-id", "REG", "addFile", "-file", f.getPath(), "conf/f.txt");
        assertTrue(cli("process", "-id", "REG", "listFiles").contains("path=conf/f.txt"));
        assertEquals("hello", cli("process", "-id", "REG", "getFile", "conf/f.txt").trim());
        cli("process", "-id", "REG", "removeFile", "conf/f.txt");
        assertFalse(cli("process", "-id", "REG", "listFiles").contains("conf/f.txt"));
        Map<?, ?> ps = (Map<?, ?>) json(cli("process", "-id", "REG", "inspect")).get("REG");
        assertEquals("64m", ps.get("xmx"));
        assertEquals("INFO", ((Map<?, ?>) ((Map<?, ?>) ps.get("logLevels")).get("levels")).get("com.foo"));
        assertTrue(ps.get("environmentVar").toString().contains("FOO"));

        cli("process", "-id", "REG", "disable");
        assertEquals(false, ((Map<?, ?>) json(cli("process", "-id", "REG", "inspect")).get("REG")).get("enabled"));
        cli("process", "-id", "REG", "enable");
        cli("process", "-id", "REG", "duplicate", "-newId", "REG2", "-disabled");
        assertTrue(cli("process", "list").contains("REG2"));
        cli("process", "-id", "REG2", "deleteDuplicate");
        assertFalse(cli("process", "list").contains("REG2"));

        cli("process", "-id", "REG", "host", "h1");
        cli("process", "-id", "REG", "start");
        waitFor(() -> "up".equals(json(cli("process", "-id", "REG", "status")).get("status")));
        pid = ((Number) json(cli("process", "-id", "REG", "status")).get("pid")).longValue();
        fails(RuntimeException.class, "process", "-id", "REG", "wait", "-timeout", "1s");
        waitFor(() -> Files.readString(new File(agentHome.getPath() + ".out").toPath()).contains("JMX connected to REG"));
        cli("process", "-id", "REG", "jmx", "execute", "java.lang:type=Threading", "getThreadInfo", "long:1");
        fails(HttpException.class, "process", "-id", "REG", "jmx", "execute", "java.lang:type=Threading", "bogus", "long:1");
        cli("process", "-id", "REG", "jmx", "disconnect");
        cli("process", "-id", "REG", "jmx", "connect");
        assertTrue(cli("process", "-id", "REG", "monitorTree").contains("\"Reg\""));

        assertTrue(cli("process", "-id", "REG", "remote", "ls").contains("logging.properties"));
        File got = new File(tmp.getRoot(), "got.properties");
        cli("process", "-id", "REG", "remote", "get", "logging.properties", "-file", got.getPath());
        assertTrue(got.length() > 0);
        cli("process", "-id", "REG", "remote", "rm", "logging.properties");
        assertFalse(cli("process", "-id", "REG", "remote", "ls").contains("logging.properties"));

        cli("process", "-id", "REG", "stop");
        assertTrue(cli("process", "-id", "REG", "wait", "-down").contains("status=stopped"));
    }

    @Test
    public void usersAndSoa() throws Exception {
        cli("user", "add", "bob", "Secret-123", "-firstName", "Bob", "-permissions", "MONITOR");
        assertTrue(cli("user", "list").contains("bob"));
        cli("user", "edit", "bob", "-lastName", "Smith", "-locked", "true");
        Map<?, ?> bob = json(cli("user", "show", "bob"));
        assertEquals("Smith", bob.get("lastName"));
        assertEquals(true, bob.get("locked"));
        assertTrue(cli("user", "info", "bob").contains("permissions: MONITOR"));
        cli("user", "delete", "bob");
        assertFalse(cli("user", "list").contains("bob"));

        cli("soa", "user", "add", "alice");
        assertEquals("alice", json(cli("soa", "user", "show", "alice")).get("login"));
        cli("soa", "user", "delete", "alice");
        assertFalse(cli("soa", "user", "list").contains("alice"));
        cli("soa", "group", "add", "traders", "-permission", "TRADE");
        cli("soa", "group", "update", "-name", "traders", "-grant", "VIEW");
        String g = cli("soa", "group", "show", "traders");
        assertTrue(g, g.contains("TRADE") && g.contains("VIEW"));
        cli("soa", "group", "delete", "traders");
        assertFalse(cli("soa", "group", "list").contains("traders"));
    }

    @Test
    public void environmentCommands() throws Exception {
        assertTrue(cli("env", "list").contains("TEST"));
        cli("env", "set", "keepLogsFor=7");
        assertEquals("7", cli("env", "get", "keepLogsFor").trim());
        assertEquals("TEST", json(cli("env", "info")).get("name"));
        cli("env", "calendar", "add", "-xml", "<calendar id=\"cal1\" name=\"Cal\"/>");
        cli("env", "macro", "add", "-id", "m1", "-script", "echo hi");
        assertTrue(cli("env", "macro", "show").contains("Name: m1"));
        assertEquals("hi", cli("env", "macro", "run", "m1").trim());
        cli("env", "macro", "delete", "m1");
        assertFalse(cli("env", "macro", "show").contains("m1"));
        cli("env", "host", "add", "h2", "-noCheck");
        cli("env", "host", "-id", "h2", "setJava", "-version", "17", "-path", "/usr/bin/java");
        assertTrue(cli("env", "host", "-id", "h2", "config").contains("javaExecutable=\"/usr/bin/java\""));
        cli("env", "host", "-id", "h2", "properties", "rack=r7");
        assertTrue(cli("env", "host", "-id", "h2", "properties").contains("\"rack\" : \"r7\""));
        cli("env", "host", "remove", "h2");
        assertFalse(cli("env", "host", "list").contains("h2"));
        cli("env", "add", "OTHER");
        assertTrue(cli("env", "list").contains("OTHER"));
        cli("env", "delete", "OTHER");
        assertFalse(cli("env", "list").contains("OTHER"));
        cli("env", "color", "red");
        assertEquals("red", json(cli("env", "info")).get("color"));
        File dl = tmp.newFolder("envdl");
        cli("env", "download", "TEST", "-outputDir", dl.getPath());
        assertTrue(dl.listFiles()[0].getName().endsWith("-env.zip"));

        // the environment as a CLI script
        String script = cli("env", "genScript");
        assertTrue(script, script.contains("package install PKG") && script.contains("<calendar id=\"CAL1\" name=\"Cal\"/>"));
    }

    @Test
    public void packagesRepositoryAndTools() throws Exception {
        assertTrue(cli("package", "list").contains("PKG: group ids = PKG"));
        cli("package", "disable", "PKG");
        cli("package", "enable", "PKG");
        assertTrue(new File(cli("workspace", "editPackage", "PKG").trim()).isDirectory());
        assertEquals("1.0.0", json(cli("package", "readConfig", "PKG")).get("version"));
        assertTrue(cli("server", "prune", "-dryRun").contains("\"dryRun\":true"));
        assertEquals("", cli("extension", "list"));
        assertEquals("", cli("distribution", "list"));
        cli("vcs", "setPrefix", "[cli] ");
        cli("customer", "add", "cust1");
        assertEquals("cust1", cli("customer", "list").trim());
        fails(com.dorsavia.psrv.cli.tool.InvalidUsageException.class, "tools", "list");
        File jdk = new File(tmp.getRoot(), "zulu17.44.53-ca-jdk17.0.8.1-linux_x64.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jdk))) {
            zip.putNextEntry(new ZipEntry("jdk/release"));
        }
        cli("tools", "upload", "-file", jdk.getPath());
        assertEquals("17.0.8.1", new ObjectMapper().readValue(cli("tools", "list", "jdk"), List.class).stream()
                .map(m -> ((Map<?, ?>) m).get("version")).findFirst().orElse(null));
        cli("tools", "delete", "jdk", "-system", "linux-x64", "-version", "17.0.8.1");
        assertEquals("[ ]", cli("tools", "list", "jdk").trim());
    }

    @Test
    public void runAToolWithAProcessClassPath() throws Exception {
        assertEquals("1.0", cli("run", "-process", "REG", "-redirect", "jdk.jfr.internal.tool.Main", "version").trim());
        cli("run", "-process", "REG", "-alias", "JFR", "--", "jdk.jfr.internal.tool.Main");
        assertTrue(new File(cli, "CLI/default/commands/JFR.properties").isFile());
        assertEquals("1.0", cli("run", "-redirect", "JFR", "version").trim());
    }

    @Test
    public void embeddedInServer() throws Exception {
        SimpleClient http = new PsrvClient(cli).newHttpClient();
        Map<?, ?> r = http.post("/api/cli/exec", Map.of("command", "process list\necho a \"b c\""));
        assertEquals(0, r.get("exitStatus"));
        assertEquals("REG\na b c\n", r.get("response"));
        r = http.post("/api/cli/exec", Map.of("command", "host x"));
        assertEquals(1, r.get("exitStatus"));
        assertTrue(r.get("response").toString().contains("cannot be executed on server"));
        r = http.post("/api/cli/exec", Map.of("command", "bogus"));
        assertEquals(64, r.get("exitStatus"));
    }
}
