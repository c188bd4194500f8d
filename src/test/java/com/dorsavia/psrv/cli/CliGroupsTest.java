/*
 * Exercises the client's command groups against one server and one agent shared by the whole
 * class. start logs a CLI profile in as admin, publishes and installs package PKG with a cloneable
 * process template, launches an agent for host h1 in a child JVM and waits until the server lists
 * that host. Tests then issue commands through cli, which runs Cli.exec on the one shared cli
 * folder, so tests that log out or switch profile log in or switch back before ending. fails
 * expects a given exception type, json parses output as a JSON object, and stop kills the last
 * recorded process pid, then stops the agent and the server.
 */
package com.dorsavia.psrv.cli;

import static com.dorsavia.psrv.cli.PsrvServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.fmk2.agent.AgentLauncher;
import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.psrv.http.ProfilerTest;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.mon.PushMonitoringService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    /**
     * Agent JVM for host h1, stopped in stop.
     */
    static Process agent;
    /**
     * cli is the folder every command runs on; agentHome is the agent's home, and its path plus
     * .out names the agent's output file.
     */
    static File cli, agentHome;
    /**
     * Pid of REG as last started through the agent, or -1 until a test records one; stop kills it
     * in case a test ended with REG running.
     */
    static long pid = -1;

    static String cli(String... args) throws Exception {
        return Cli.exec(cli, args);
    }

    /**
     * Passes only when the command throws an instance of type: a command that succeeds hits fail,
     * whose AssertionError is not an Exception and so escapes, and any other exception is
     * rethrown.
     */
    static void fails(Class<? extends Exception> type, String... args) throws Exception {
        try {
            cli(args);
            fail(String.join(" ", args));
        } catch (Exception e) {
            if (!type.isInstance(e)) throw e;
        }
    }

    /**
     * A new ObjectMapper per call; the text must be a JSON object.
     */
    static Map<?, ?> json(String s) throws Exception {
        return new ObjectMapper().readValue(s, Map.class);
    }

    @BeforeClass
    public static void start() throws Exception {
        cli = tmp.newFolder("cli");
        // Only a path: nothing creates the folder here, it is handed to the agent.
        agentHome = new File(tmp.getRoot(), "agent");
        srv = new PsrvServer(new File(tmp.getRoot(), "psrv"), "-allowPkgInstallWithoutDist", "true");
        cli("host", "127.0.0.1");
        cli("config", "port", String.valueOf(srv.httpPort));
        cli("login", "admin", "admin");
        // A raw HTTP client on the logged-in profile, for routes that have no CLI command.
        SimpleClient http = new PsrvClient(cli).newHttpClient();
        // Creating a workspace package answers with its URL, under which processes are added and
        // the version is published.
        String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=PKG", new HashMap<>())).get("url");
        // The template runs a JDK class, so the process needs no module of its own; it is
        // cloneable, which the duplicate command relies on later.
        http.post(url + "/process", Map.of("name", "Reg", "type", "JAVA_TEMPLATE", "mainClass", "sun.rmi.registry.RegistryImpl",
                "args", "0", "schedulingType", "OFF", "cloneable", "true"));
        http.post(url + "/publish", Map.of("version", "1.0.0"));
        // Installing prints the package id; its process is then known as REG in the tests.
        assertEquals("PKG", cli("package", "install", "PKG", "-version", "1.0.0").trim());
        // The agent's output goes to agentHome.out, which processCommands reads to see its JMX
        // connection.
        agent = PsrvServer.java(new File(agentHome.getPath() + ".out"), "-DdumpToStd=true", AgentLauncher.class.getName(),
                "-host", "127.0.0.1", "-port", String.valueOf(srv.httpPort), "-home", agentHome.getPath(), "-hostId", "h1");
        // Blocks until the agent has registered host h1 with the server.
        waitFor(() -> cli("env", "host", "list").contains("h1"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // Kills the last REG process first, in case a test ended with it running.
        ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly);
        if (agent != null) {
            agent.destroy();
            agent.waitFor();
        }
        // srv is null if start failed before the server came up.
        if (srv != null) srv.close();
    }

    @Test
    public void sessionAndStatus() throws Exception {
        // Relies on the login done in start.
        assertTrue(cli("status").contains("Logged user: admin"));
        cli("logout");
        assertTrue(cli("status").contains("You are not logged in!"));
        try {
            // A wrong password must be refused with HTTP 403.
            cli("login", "admin", "wrong");
            fail();
        } catch (HttpException e) {
            assertEquals(403, e.getResponseCode());
        }
        // Logs in again so the following checks and later tests find the profile logged in.
        cli("login", "admin", "admin");
        assertTrue(cli("server", "wait").contains("PSRV is ready"));
        assertTrue(cli("server", "settings").contains("httpPort=" + srv.httpPort));
        assertTrue(cli("failover", "status").contains("enabled=false"));

        // the login timeout is a duration (here 1.5 s), retried while the server does not answer
        cli("profile", "down");
        // A new profile aimed at httpPort + 3, where nothing is expected to answer.
        cli("config", "port", String.valueOf(srv.httpPort + 3));
        long t = System.currentTimeMillis();
        fails(Exception.class, "login", "admin", "admin", "-timeout", "1500ms");
        t = System.currentTimeMillis() - t;
        // The failure must take at least the 1.5 s timeout yet come well within 10 s; for example
        // 1 600 ms passes, 1 400 ms or 12 s fails.
        assertTrue("" + t, t >= 1500 && t < 10_000);
        // Switches back so later commands use the logged-in default profile.
        cli("profile", "default");
    }

    @Test
    public void processCommands() throws Exception {
        // process list prints the process ids, here just REG.
        assertEquals("REG", cli("process", "list").trim());
        cli("process", "-id", "REG", "set", "xmx=64m");
        cli("process", "-id", "REG", "setenv", "FOO=bar");
        // Without arguments setenv prints the variables as JSON.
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
        // inspect prints a JSON object keyed by process id, holding the xmx, log levels and
        // variables set above.
        Map<?, ?> ps = (Map<?, ?>) json(cli("process", "-id", "REG", "inspect")).get("REG");
        assertEquals("64m", ps.get("xmx"));
        assertEquals("INFO", ((Map<?, ?>) ((Map<?, ?>) ps.get("logLevels")).get("levels")).get("com.foo"));
        assertTrue(ps.get("environmentVar").toString().contains("FOO"));
        // an action option without arguments acts: the variable's node deleted; variables have no reset route
        cli("process", "-id", "REG", "set", "-D", "environmentVar[0]");
        assertEquals("{ }", cli("process", "-id", "REG", "setenv").trim());
        fails(Exception.class, "process", "-id", "REG", "setenv", "-R");

        cli("process", "-id", "REG", "disable");
        assertEquals(false, ((Map<?, ?>) json(cli("process", "-id", "REG", "inspect")).get("REG")).get("enabled"));
        cli("process", "-id", "REG", "enable");
        // REG2 is a disabled copy of REG, removed again by deleteDuplicate.
        cli("process", "-id", "REG", "duplicate", "-newId", "REG2", "-disabled");
        assertTrue(cli("process", "list").contains("REG2"));
        cli("process", "-id", "REG2", "deleteDuplicate");
        assertFalse(cli("process", "list").contains("REG2"));

        // REG is placed on the agent's host h1 so it can be started there.
        cli("process", "-id", "REG", "host", "h1");
        cli("process", "-id", "REG", "start");
        // Starting returns at once; status is polled until it reads up.
        waitFor(() -> "up".equals(json(cli("process", "-id", "REG", "status")).get("status")));
        // Recorded so stop kills the process if the test fails before stopping it.
        pid = ((Number) json(cli("process", "-id", "REG", "status")).get("pid")).longValue();
        // With REG up, wait must throw a RuntimeException within its 1 s timeout.
        fails(RuntimeException.class, "process", "-id", "REG", "wait", "-timeout", "1s");
        // The jmx commands are only issued once the agent's output reports its JMX connection to
        // REG.
        waitFor(() -> Files.readString(new File(agentHome.getPath() + ".out").toPath()).contains("JMX connected to REG"));
        cli("process", "-id", "REG", "jmx", "execute", "java.lang:type=Threading", "getThreadInfo", "long:1");
        // An existing operation with a long argument succeeds, while an unknown operation name
        // fails with an HttpException.
        fails(HttpException.class, "process", "-id", "REG", "jmx", "execute", "java.lang:type=Threading", "bogus", "long:1");
        cli("process", "-id", "REG", "jmx", "disconnect");
        cli("process", "-id", "REG", "jmx", "connect");
        // The monitor tree names the process by its display name Reg.
        assertTrue(cli("process", "-id", "REG", "monitorTree").contains("\"Reg\""));

        // remote commands act on REG's files on the agent, which include logging.properties; rm
        // must remove it.
        assertTrue(cli("process", "-id", "REG", "remote", "ls").contains("logging.properties"));
        File got = new File(tmp.getRoot(), "got.properties");
        cli("process", "-id", "REG", "remote", "get", "logging.properties", "-file", got.getPath());
        assertTrue(got.length() > 0);
        cli("process", "-id", "REG", "remote", "rm", "logging.properties");
        assertFalse(cli("process", "-id", "REG", "remote", "ls").contains("logging.properties"));

        cli("process", "-id", "REG", "stop");
        // wait -down blocks until REG is down and prints its final status.
        assertTrue(cli("process", "-id", "REG", "wait", "-down").contains("status=stopped"));
    }

    @Test
    public void usersAndSoa() throws Exception {
        // bob gets only the MONITOR permission, which user info shows below.
        cli("user", "add", "bob", "Secret-123", "-firstName", "Bob", "-permissions", "MONITOR");
        assertTrue(cli("user", "list").contains("bob"));
        // A last name and the locked flag are edited in one command; user show prints the user as
        // JSON.
        cli("user", "edit", "bob", "-lastName", "Smith", "-locked", "true");
        Map<?, ?> bob = json(cli("user", "show", "bob"));
        assertEquals("Smith", bob.get("lastName"));
        assertEquals(true, bob.get("locked"));
        assertTrue(cli("user", "info", "bob").contains("permissions: MONITOR"));
        // an empty authentication selects the default again
        cli("user", "edit", "bob", "-authentication", "ldap");
        assertEquals("LDAP", json(cli("user", "show", "bob")).get("authentication"));
        cli("user", "edit", "bob", "-authentication", "");
        assertEquals(null, json(cli("user", "show", "bob")).get("authentication"));
        cli("user", "delete", "bob");
        assertFalse(cli("user", "list").contains("bob"));

        // A SOA user is added without a password and shown as JSON by its login.
        cli("soa", "user", "add", "alice");
        assertEquals("alice", json(cli("soa", "user", "show", "alice")).get("login"));
        cli("soa", "user", "delete", "alice");
        assertFalse(cli("soa", "user", "list").contains("alice"));
        // The permission given at creation and the one granted by update must both be listed for
        // the group.
        cli("soa", "group", "add", "traders", "-permission", "TRADE");
        cli("soa", "group", "update", "-name", "traders", "-grant", "VIEW");
        String g = cli("soa", "group", "show", "traders");
        assertTrue(g, g.contains("TRADE") && g.contains("VIEW"));
        cli("soa", "group", "delete", "traders");
        assertFalse(cli("soa", "group", "list").contains("traders"));
    }

    @Test
    public void environmentCommands() throws Exception {
        // TEST is the server's active environment, as env info confirms below.
        assertTrue(cli("env", "list").contains("TEST"));
        // Environment properties are set as key=value and read back one at a time.
        cli("env", "set", "keepLogsFor=7");
        assertEquals("7", cli("env", "get", "keepLogsFor").trim());
        assertEquals("TEST", json(cli("env", "info")).get("name"));
        // The calendar id is given lower-case, yet every later command addresses it as CAL1, so
        // ids are stored upper-cased.
        cli("env", "calendar", "add", "-xml", "<calendar id=\"cal1\" name=\"Cal\"/>");
        // a day added, then removed (genScript below shows the calendar without it): a calendar has no schema, its 404 reads as none
        cli("env", "calendar", "update", "-id", "CAL1", "-N", "day", "year=2026", "month=5", "day=25");
        assertTrue(cli("env", "genScript").contains("<day year=\"2026\" month=\"5\" day=\"25\"/>"));
        cli("env", "calendar", "update", "-id", "CAL1", "-D", "day[0]");
        cli("env", "macro", "add", "-id", "m1", "-script", "echo hi");
        assertTrue(cli("env", "macro", "show").contains("Name: m1"));
        assertEquals("hi", cli("env", "macro", "run", "m1").trim());
        cli("env", "macro", "delete", "m1");
        assertFalse(cli("env", "macro", "show").contains("m1"));
        // h2 is added with -noCheck and no agent behind it, and removed again below.
        cli("env", "host", "add", "h2", "-noCheck");
        // setJava writes the java path into the host's configuration XML, as config shows.
        cli("env", "host", "-id", "h2", "setJava", "-version", "17", "-path", "/usr/bin/java");
        assertTrue(cli("env", "host", "-id", "h2", "config").contains("javaExecutable=\"/usr/bin/java\""));
        cli("env", "host", "-id", "h2", "properties", "rack=r7");
        assertTrue(cli("env", "host", "-id", "h2", "properties").contains("\"rack\" : \"r7\""));
        // an action option without arguments acts: the host's properties reset; the environment's have no reset route
        cli("env", "host", "-id", "h2", "properties", "-R");
        // An empty property map prints as { }.
        assertEquals("{ }", cli("env", "host", "-id", "h2", "properties").trim());
        fails(Exception.class, "env", "set", "-R");
        cli("env", "host", "remove", "h2");
        assertFalse(cli("env", "host", "list").contains("h2"));
        // OTHER is created and deleted again without switching to it.
        cli("env", "add", "OTHER");
        assertTrue(cli("env", "list").contains("OTHER"));
        cli("env", "delete", "OTHER");
        assertFalse(cli("env", "list").contains("OTHER"));
        cli("env", "color", "red");
        assertEquals("red", json(cli("env", "info")).get("color"));
        File dl = tmp.newFolder("envdl");
        cli("env", "download", "TEST", "-outputDir", dl.getPath());
        // The download is written as a single file whose name ends in -env.zip.
        assertTrue(dl.listFiles()[0].getName().endsWith("-env.zip"));

        // the environment as a CLI script
        String script = cli("env", "genScript");
        // The generated script reinstalls PKG and recreates the calendar from its XML.
        assertTrue(script, script.contains("package install PKG") && script.contains("<calendar id=\"CAL1\" name=\"Cal\"/>"));
    }

    @Test
    public void packagesRepositoryAndTools() throws Exception {
        // Each package is listed with its group ids.
        assertTrue(cli("package", "list").contains("PKG: group ids = PKG"));
        cli("package", "disable", "PKG");
        cli("package", "enable", "PKG");
        // editPackage prints the path of an existing directory for the package.
        assertTrue(new File(cli("workspace", "editPackage", "PKG").trim()).isDirectory());
        assertEquals("1.0.0", json(cli("package", "readConfig", "PKG")).get("version"));
        // A dry run of prune must report dryRun true in its JSON.
        assertTrue(cli("server", "prune", "-dryRun").contains("\"dryRun\":true"));
        // There are no extensions or distributions, so both lists print nothing at all.
        assertEquals("", cli("extension", "list"));
        assertEquals("", cli("distribution", "list"));
        cli("vcs", "setPrefix", "[cli] ");
        cli("customer", "add", "cust1");
        assertEquals("cust1", cli("customer", "list").trim());
        // tools list without a tool kind is a usage error.
        fails(com.dorsavia.psrv.cli.tool.InvalidUsageException.class, "tools", "list");
        File jdk = new File(tmp.getRoot(), "zulu17.44.53-ca-jdk17.0.8.1-linux_x64.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jdk))) {
            zip.putNextEntry(new ZipEntry("jdk/release"));
        }
        cli("tools", "upload", "-file", jdk.getPath());
        assertEquals("17.0.8.1", new ObjectMapper().readValue(cli("tools", "list", "jdk"), List.class).stream()
                .map(m -> ((Map<?, ?>) m).get("version")).findFirst().orElse(null));
        // Deleting by system and version leaves an empty JSON list.
        cli("tools", "delete", "jdk", "-system", "linux-x64", "-version", "17.0.8.1");
        assertEquals("[ ]", cli("tools", "list", "jdk").trim());
    }

    @Test
    public void runAToolWithAProcessClassPath() throws Exception {
        // Runs a JDK tool main on REG's class path; -redirect brings its output back, which reads
        // 1.0 here.
        assertEquals("1.0", cli("run", "-process", "REG", "-redirect", "jdk.jfr.internal.tool.Main", "version").trim());
        // -alias stores the command under the name JFR as a properties file in the default
        // profile's commands folder.
        cli("run", "-process", "REG", "-alias", "JFR", "--", "jdk.jfr.internal.tool.Main");
        assertTrue(new File(cli, "CLI/default/commands/JFR.properties").isFile());
        // The alias then stands for the main class, followed by its own arguments.
        assertEquals("1.0", cli("run", "-redirect", "JFR", "version").trim());
    }

    @Test
    public void embeddedInServer() throws Exception {
        SimpleClient http = new PsrvClient(cli).newHttpClient();
        // Newline-separated commands run inside the server and their outputs are concatenated; the
        // quotes make b c one echo argument.
        Map<?, ?> r = http.post("/api/cli/exec", Map.of("command", "process list\necho a \"b c\""));
        assertEquals(0, r.get("exitStatus"));
        assertEquals("REG\na b c\n", r.get("response"));
        // host cannot run inside the server and answers exit status 1 with a message.
        r = http.post("/api/cli/exec", Map.of("command", "host x"));
        assertEquals(1, r.get("exitStatus"));
        assertTrue(r.get("response").toString().contains("cannot be executed on server"));
        r = http.post("/api/cli/exec", Map.of("command", "bogus"));
        // An unknown command answers exit status 64.
        assertEquals(64, r.get("exitStatus"));
    }

    @Test
    public void moreProcessCommands() throws Exception {
        // a package IPKG with two containers A and B, A holding an instance of com.acme:mod:1.0 from an Ivy repository on disk
        File jar = new File(tmp.newFolder("modrepo", "com.acme", "mod", "1.0", "jars"), "mod-1.0.jar");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar))) {
            z.putNextEntry(new ZipEntry("META-INF/module.xml"));
            z.write("<module org=\"com.acme\" name=\"mod\"/>".getBytes());
        }
        // The Ivy file sits in the revision folder, two levels above the jar.
        Files.writeString(new File(jar.getParentFile().getParentFile(), "ivy-1.0.xml").toPath(), "<ivy-module version=\"2.0\"><info organisation="
                + "\"com.acme\" module=\"mod\" revision=\"1.0\"/><publications><artifact name=\"mod\" type=\"jar\" ext=\"jar\"/></publications></ivy-module>");
        // A pattern prefix whose Ivy tokens match the folders made above.
        String root = tmp.getRoot() + "/modrepo/[organisation]/[module]/[revision]/";
        SimpleClient http = new PsrvClient(cli).newHttpClient();
        // Registers a file-system resolver, which module scan then uses to find com.acme:mod.
        http.post("/api/repository/ivyResolver", Map.of("id", "fs", "name", "fs", "xmlSource", "<filesystem name=\"${name}\"><ivy pattern=\""
                + root + "ivy-[revision].xml\"/><artifact pattern=\"" + root + "[type]s/[artifact]-[revision].[ext]\"/></filesystem>"));
        cli("module", "scan", "com.acme", "mod");
        String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=IPKG", new HashMap<>())).get("url");
        // Container A's generated id is kept for the instance below.
        Object a = ((Map<?, ?>) http.post(url + "/process", Map.of("name", "A", "type", "CONTAINER_TEMPLATE", "schedulingType", "OFF"))).get("id");
        http.post(url + "/process", Map.of("name", "B", "type", "CONTAINER_TEMPLATE", "schedulingType", "OFF"));
        // The instance of com.acme:mod:1.0 goes into A and is addressed below as instance mod.
        http.post(url + "/instance", Map.of("containerId", a, "module", Map.of("org", "com.acme", "name", "mod", "rev", "1.0")));
        http.post(url + "/publish", Map.of("version", "1.0"));
        cli("package", "install", "IPKG", "-version", "1.0");
        // The agent's per-process folders for environment TEST.
        File procs = new File(agentHome, "environments/TEST/processes");
        try {
            // A runs once on h1 (it ends at once: its class path has no launcher); its agent keeps files sent later for the next run
            cli("process", "-id", "A", "start");
            // Polls until A's status reads error.
            waitFor(() -> "error".equals(json(cli("process", "-id", "A", "status")).get("status")));

            // -except keeps REG enabled while every other process is disabled, as the inspect
            // output shows.
            cli("process", "disable", "all", "-except", "REG");
            Map<?, ?> ps = json(cli("process", "inspect"));
            assertEquals("true false false", ((Map<?, ?>) ps.get("REG")).get("enabled") + " " + ((Map<?, ?>) ps.get("A")).get("enabled") + " "
                    + ((Map<?, ?>) ps.get("B")).get("enabled"));
            // all cannot be combined with explicit ids, which is a usage error.
            fails(InvalidUsageException.class, "process", "enable", "all", "A");
            cli("process", "enable", "A", "B");
            assertFalse(cli("process", "inspect").contains("\"enabled\" : false"));

            // merge creates super process S from A and B; B then points to S by superId, and S is
            // deleted afterwards as a duplicate.
            cli("process", "merge", "S", "A", "B");
            Map<?, ?> s = (Map<?, ?>) json(cli("process", "-id", "S", "inspect")).get("S");
            assertEquals("SUPER_PROCESS", s.get("type"));
            assertEquals(List.of("A", "B"), s.get("mergedIds"));
            assertEquals("S", ((Map<?, ?>) json(cli("process", "-id", "B", "inspect")).get("B")).get("superId"));
            cli("process", "-id", "S", "deleteDuplicate");

            // Text given inline, instead of -file, becomes the file's content.
            cli("instance", "-id", "mod", "addFile", "conf/i.txt", "inline text");
            assertTrue(cli("instance", "-id", "mod", "listFiles").contains("path=conf/i.txt"));
            File got = new File(tmp.getRoot(), "i.txt");
            cli("instance", "-id", "mod", "getFile", "conf/i.txt", "-file", got.getPath());
            assertEquals("inline text", Files.readString(got.toPath()));
            cli("instance", "-id", "mod", "uploadFileToAgent", "conf/i.txt");
            // The upload lands in A's upload-to-run-dir folder on the agent, under the instance
            // id.
            waitFor(() -> new File(procs, "A/upload-to-run-dir/mod/conf/i.txt").isFile());
            cli("instance", "-id", "mod", "removeFile", "conf/i.txt");
            assertFalse(cli("instance", "-id", "mod", "listFiles").contains("conf/i.txt"));
            // Plugin settings are given as key=value and read back as XML attributes.
            cli("instance", "-id", "mod", "pluginConfig", "p1", "color=red");
            assertTrue(cli("instance", "-id", "mod", "pluginConfig", "p1").contains("color=\"red\""));
            // a node between two comments of one line is kept
            http.postJSON("/api/env/instance/mod/config/xml", Map.of("data", "<config><!-- a --><keep/><!-- b --></config>"));
            cli("instance", "-id", "mod", "addNode", "<added/>");
            String xml = http.getString("/api/env/instance/mod/config/xml");
            assertTrue(xml, xml.contains("<keep") && xml.contains("<added"));
        } finally {
            // Uninstalled in finally, so IPKG's processes do not remain after this test, pass or
            // fail.
            cli("package", "uninstall", "IPKG");
        }

        cli("process", "-id", "REG", "host", "h1");
        cli("process", "-id", "REG", "start");
        // REG is started again; its pid is recorded as before so stop can kill it.
        waitFor(() -> "up".equals(json(cli("process", "-id", "REG", "status")).get("status")));
        pid = ((Number) json(cli("process", "-id", "REG", "status")).get("pid")).longValue();
        // The file is added, sent to REG's run directory on the agent, then removed on the server;
        // the agent's copy stays for the remote session below.
        cli("process", "-id", "REG", "addFile", "conf/r.txt", "reg text");
        cli("process", "-id", "REG", "uploadFileToAgent", "conf/r.txt");
        cli("process", "-id", "REG", "removeFile", "conf/r.txt");
        File r = new File(procs, "REG/run/conf/r.txt"), got = new File(tmp.getRoot(), "r.txt");
        // r is the copy in REG's run directory on the agent.
        waitFor(r::isFile);
        // the remote group keeps its directory between the commands of a session
        Cli c = Cli.run(cli, "cd conf\nls\nget r.txt -file " + got + "\nrm r.txt\n", "process", "-id", "REG", "remote");
        // The ls output starts with r.txt, showing that cd took effect.
        assertTrue(c.toString(), c.out.startsWith("r.txt" + System.lineSeparator()));
        assertEquals("reg text", Files.readString(got.toPath()));
        assertFalse(r.exists());

        // the profiler through an asprof stand-in in the tools repository that the server and its agent share (the server's default)
        ProfilerTest.asprofArchive(Path.of(System.getenv().getOrDefault("TOOLS_HOME", System.getenv().getOrDefault("HORIZON_HOME",
                System.getProperty("user.home") + "/Horizon") + "/Tools")));
        // Profiling starts asynchronously: the answer is pending and carries the profile id and
        // run id needed to stop it.
        Map<?, ?> p = json(cli("process", "-id", "REG", "startProfile", "-outputType", "tree", "-interval", "1ms"));
        assertEquals(true, p.get("pending"));
        Thread.sleep(1000);
        // Stopped after about a second of sampling at the 1 ms interval.
        cli("process", "-id", "REG", "stopProfile", "-profileId", (String) p.get("id"), "-runId", String.valueOf(p.get("runId")));
        // The tree output is written on the agent under profiles, then the run id, then the
        // profile id.
        assertTrue(new File(procs, "REG/profiles/" + p.get("runId") + "/" + p.get("id") + "/cpu-REG-tree.html").length() > 0);
        cli("process", "-id", "REG", "stop");
        cli("process", "-id", "REG", "wait", "-down");

        // a GUI is a bus client (on the agent port, by default the HTTP port + 1) that publishes its state under "clientProcess"
        cli("soa", "user", "add", "gui", "-password", "Gui-123");
        // GUI1 connects on the port given in the comment above and authenticates as the SOA user
        // just added.
        SOAContext gui = new SOAContextBuilder().processId("GUI1").connectToSOA("127.0.0.1", srv.httpPort + 1).get();
        try {
            gui.authenticateWithPassword("gui", "Gui-123".toCharArray()).get(10_000);
            // Publishing user bob under clientProcess for GUI1 makes listGUIs show GUI1 with that
            // user.
            gui.queryService(PushMonitoringService.class).get(10_000).getPublisher("clientProcess", "GUI1").get(10_000).publish("user", "bob");
            waitFor(() -> cli("process", "listGUIs", "-format", "${id} ${user}").trim().equals("GUI1 bob"));
        } finally {
            // Disposing the context ends the connection, after which listGUIs must print nothing.
            gui.dispose();
            cli("soa", "user", "delete", "gui");
        }
        waitFor(() -> cli("process", "listGUIs").isEmpty());

        // The upload keeps the file name in the server's var/jars folder and the content
        // unchanged.
        File psrvJar = new File(tmp.getRoot(), "psrv-7.1.jar"), up = new File(srv.home, "var/jars/psrv-7.1.jar");
        Files.writeString(psrvJar.toPath(), "server-jar");
        cli("server", "uploadPsrvJar", psrvJar.getPath());
        assertEquals("server-jar", Files.readString(up.toPath()));
        // Removed so the uploaded file does not stay in the shared server home.
        up.delete();
    }

    @Test
    public void moreEnvUserAndSoaCommands() throws Exception {
        File pcs = new File(tmp.getRoot(), "echo.pcs"), home = srv.home, keys = new File(home, "environments/TEST/keys.xml");
        // exec echoes each command after @echo on; after @echo off only the output appears, so
        // echo b is never printed as a command.
        Files.writeString(pcs.toPath(), "@echo on\necho a\n@echo off\necho b\n");
        String e = cli("exec", pcs.getPath());
        assertTrue(e, e.contains("executing \"echo a\"\na\n") && e.endsWith("\nb\n") && !e.contains("\"echo b\""));

        // users exported as JSON and imported back keep their password; one changes it
        cli("user", "add", "erin", "Secret-123", "-permissions", "MONITOR");
        File users = new File(tmp.getRoot(), "users.json");
        // The --json output is saved and imported back after the user is deleted; the login with
        // Secret-123 below shows the password came back.
        Files.writeString(users.toPath(), cli("user", "list", "--json"));
        cli("user", "delete", "erin");
        // erin was deleted, so the import reports erin as added.
        assertTrue(cli("user", "json", "-file", users.getPath()).contains("\"added\" : [ \"erin\" ]"));
        // A separate profile, so the default profile stays logged in as admin.
        cli("-profile", "erin", "host", "127.0.0.1");
        cli("-profile", "erin", "config", "port", String.valueOf(srv.httpPort));
        cli("-profile", "erin", "login", "erin", "Secret-123");
        // The old password, then the new one twice.
        cli("-profile", "erin", "user", "password", "Secret-123", "Other-456", "Other-456");
        // The old password no longer works after the change.
        fails(HttpException.class, "-profile", "erin", "login", "erin", "Secret-123");
        cli("-profile", "erin", "login", "erin", "Other-456");
        assertTrue(cli("-profile", "erin", "status").contains("Logged user: erin"));
        cli("user", "delete", "erin");

        // SOA users and groups set as JSON, exported in a bug report, imported back (others deleted), then reset to none
        cli("soa", "user", "json", "[{\"login\":\"sam\"}]");
        cli("soa", "group", "json", "[{\"name\":\"ops\",\"permissions\":[\"VIEW\"]}]");
        assertTrue(cli("soa", "user", "list", "--json").contains("\"login\" : \"sam\""));
        File br = tmp.newFolder("soabr");
        // -exportSoaUsers puts the SOA users into the bug report written to br.
        cli("process", "bugReport", "-exportSoaUsers", "-outputDir", br.getPath());
        cli("soa", "user", "delete", "sam");
        cli("soa", "group", "delete", "ops");
        cli("soa", "user", "add", "zed");
        // -resetUsers makes the import replace the users: sam comes back from the report and zed,
        // absent from it, is removed; the group ops comes back too.
        String r = cli("soa", "importUsers", "-bugReportFile", br.listFiles()[0].getPath(), "-resetUsers");
        assertTrue(r, r.contains("\"added\" : [ \"sam\" ]") && r.contains("\"removed\" : [ \"zed\" ]"));
        assertEquals("ops", cli("soa", "group", "list").trim());
        // -reset with an empty array removes all groups, then all SOA users.
        assertTrue(cli("soa", "group", "json", "-reset", "[]").contains("\"removed\" : [ \"ops\" ]"));
        assertTrue(cli("soa", "user", "json", "-reset", "[]").contains("\"removed\" : [ \"sam\" ]"));

        // an environment imported from its download, duplicated, copied back over the active one; one checked out from a customer
        String oldKeys = Files.readString(keys.toPath());
        File old = new File(tmp.getRoot(), "keys.xml");
        Files.writeString(old.toPath(), oldKeys);
        cli("env", "set", "henv=1");
        File dl = tmp.newFolder("envbr");
        cli("env", "download", "TEST", "-outputDir", dl.getPath());
        // The download is imported as IMP and copied to CPY, which keeps henv=1.
        cli("env", "import", dl.listFiles()[0].getPath(), "IMP");
        cli("env", "copy", "IMP", "CPY");
        assertTrue(Files.readString(new File(home, "environments/CPY/environment.properties").toPath()).contains("henv=1"));
        cli("env", "set", "henv=2");
        // With one argument, copy puts IMP over the active TEST, so henv reads 1 again.
        cli("env", "copy", "IMP");
        assertEquals("1", cli("env", "get", "henv").trim());
        cli("customers", "add", "c2");
        // -createEnv gives customer c2 an environment PROD, which checkout copies into CHK tagged
        // with c2.
        cli("customer", "-id", "c2", "edit", "-createEnv", "PROD");
        cli("env", "checkout", "c2", "PROD", "CHK");
        assertTrue(Files.readString(new File(home, "environments/CHK/env.xml").toPath()).contains("customerId=\"c2\""));
        // The customer is deleted directly over HTTP.
        new PsrvClient(cli).newHttpClient().delete("/api/repository/customer/c2");

        // the copy has no keys (a download leaves them out): new ones, then the old ones uploaded back
        cli("env", "renewKeys");
        assertFalse(oldKeys.equals(Files.readString(keys.toPath())));
        // uploadKeys puts the saved file back unchanged.
        cli("uploadKeys", "-file", old.getPath());
        assertEquals(oldKeys, Files.readString(keys.toPath()));

        // an agent installed, started and stopped over SSH (sshd on 127.0.0.1:22, as in AgentSshHandlerTest); genScript after a mark shows its host
        String hn = java.net.InetAddress.getLocalHost().getHostName().toLowerCase(), mark = cli("env", "mark").trim();
        File ah = new File(tmp.getRoot(), "sshAgent");
        // The host's config below then sets the agent home, the server address and a route on
        // network default to 127.0.0.1.
        cli("env", "host", "add", hn, "-noCheck", "-noDefaultNetwork");
        cli("env", "host", "-id", hn, "config", "agentHome=" + ah, "psrvHost=127.0.0.1", "network=default");
        cli("env", "host", "-id", hn, "config", "-addNode", "route", "network=default", "address=127.0.0.1");
        String script = cli("env", "genScript", "-commit", mark);
        // Generated from the mark, the script holds the new host but not h1, which was added
        // earlier.
        assertTrue(script, script.contains("env host add " + hn) && !script.contains("host add h1"));
        assertTrue(cli("env", "host", "start", hn).contains("Agent started"));
        // The agent writes its pid under its home, which is used to wait for its end.
        long apid = Long.parseLong(Files.readString(new File(ah, "var/agent.pid").toPath()).trim());
        try {
            // Polls the server's log file for the host's connection; the agent is stopped in
            // finally whatever happens.
            waitFor(() -> Files.readString(new File(home.getPath() + ".log").toPath()).contains("Host connected: " + hn));
        } finally {
            assertTrue(cli("env", "host", "stop", hn).contains("Agent stopped"));
        }
        // Waits until the agent's process is gone before removing the host.
        waitFor(() -> ProcessHandle.of(apid).isEmpty());
        cli("env", "host", "remove", hn);
    }
}
