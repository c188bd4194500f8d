/*
 * Integration tests that start one server for the whole class, publish and install a package whose
 * process is a long-running JDK main, and then drive agents through the CLI, the HTTP API and a
 * web socket. Each agent runs as a separate JVM. Its merged output goes to a file named after its
 * home, and the tests poll that file with waitFor. status records every pid it sees, so the class
 * teardown can kill processes a test left behind. The tests share the server, the CLI folder and
 * the HTTP client, and each one registers its own host id.
 */
package com.dorsavia.agent;

import static com.dorsavia.psrv.cli.PsrvServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsavia.agent.utils.SysUtil;
import com.dorsavia.psrv.http.ProfilerTest;
import com.dorsavia.fmk2.agent.AgentLauncher;
import com.dorsavia.fmk2.util.rest.HttpException;
import com.dorsavia.psrv.cli.Cli;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.PsrvServer;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Agents (booted by AgentLauncher, or accepting the server's connection) serving the server's jobs. */
public class AgentJobTest {
    /**
     * A class rule, so a single temporary folder outlives every test: the server home, the CLI
     * profile, the agent homes and the launcher directory all stay until the class ends.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static PsrvServer srv;
    static File cli;
    static SimpleClient http;

    /**
     * Filled by status from each reply that carries a pid; stop destroys those still alive,
     * because a failed test can leave a started process running.
     */
    static final Set<Long> pids = new HashSet<>();

    /**
     * Parses the JSON the CLI prints for a process; the map is untyped, so the pid is read as a
     * Number and widened to long.
     */
    static Map<?, ?> status(String id) throws Exception {
        Map<?, ?> st = new ObjectMapper().readValue(Cli.exec(cli, "process", "-id", id, "status"), Map.class);
        if (st.get("pid") != null) pids.add(((Number) st.get("pid")).longValue());
        return st;
    }

    /**
     * Agent output is kept in a sibling file named after the home plus .out (tmp/agent gives
     * tmp/agent.out), the same file that java and launchAgent redirect to.
     */
    static String out(File home) throws Exception {
        return Files.readString(new File(home.getPath() + ".out").toPath());
    }

    static Process java(File home, String... args) throws Exception {
        return PsrvServer.java(new File(home.getPath() + ".out"), args);
    }

    /** The launcher alone (as in agent.jar): everything else comes from the jars the server serves. */
    static String launcherClassPath() throws Exception {
        // Built once per class: the existence of the directory skips the copy, so later calls
        // reuse whatever was copied first.
        Path dir = tmp.getRoot().toPath().resolve("launcher");
        if (!Files.isDirectory(dir)) {
            // Only directory entries of the class path are walked and jar entries are skipped, so
            // the launcher classes must be compiled into a directory for the copy to find them.
            for (String e : PsrvServer.classPath().split(File.pathSeparator)) {
                Path root = Paths.get(e);
                if (!Files.isDirectory(root)) continue;
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        String rel = root.relativize(f).toString();
                        // Prefix matching also picks up nested classes of VersionUtil, because
                        // their file names share the prefix.
                        if (rel.startsWith("com/dorsavia/fmk2/agent/") || rel.startsWith("com/dorsavia/launchutils/")
                                || rel.startsWith("com/dorsavia/psrv/common/VersionUtil")) {
                            Files.createDirectories(dir.resolve(rel).getParent());
                            Files.copy(f, dir.resolve(rel), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
        return dir.toString();
    }

    static Process launchAgent(File home, int port) throws Exception {
        // Runs the launcher on the JVM that runs the tests, with only the copied launcher classes
        // on the class path; stdout and stderr are merged into the home's .out file.
        List<String> cmd = List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-DdumpToStd=true", "-cp",
                launcherClassPath(), AgentLauncher.class.getName(), "-host", "127.0.0.1", "-port", String.valueOf(port),
                "-home", home.getPath(), "-hostId", "h1");
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(home.getPath() + ".out")).start();
    }

    static int freePort() throws Exception {
        // Port 0 lets the OS choose; the socket is closed before returning, so the port is free
        // for the agent or server to bind next.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        cli = tmp.newFolder("cli");
        srv = new PsrvServer(new File(tmp.getRoot(), "psrv"), "-allowPkgInstallWithoutDist", "true");
        // The CLI profile in the cli folder is pointed at this server and logged in first, because
        // every later Cli.exec relies on it.
        Cli.exec(cli, "host", "127.0.0.1");
        Cli.exec(cli, "config", "port", String.valueOf(srv.httpPort));
        Cli.exec(cli, "login", "admin", "admin");
        // a package with a Java process (any long-running JDK main) installed in the environment
        http = new PsrvClient(cli).newHttpClient();
        // Creating the workspace package returns the URL under which its process and its publish
        // request are posted.
        String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=PKG", new HashMap<>())).get("url");
        http.post(url + "/process", Map.of("name", "Reg", "type", "JAVA_TEMPLATE", "mainClass", "sun.rmi.registry.RegistryImpl",
                "args", "0", "schedulingType", "OFF"));
        http.post(url + "/publish", Map.of("version", "1.0.0"));
        // Installed only after publishing, because the install names the published version 1.0.0.
        Cli.exec(cli, "package", "install", "PKG", "-version", "1.0.0");
    }

    @AfterClass
    public static void stop() throws Exception {
        // Killed by pid rather than through Process handles, because processes started by agents
        // are not children of this JVM; ifPresent skips pids that have already ended.
        pids.forEach(pid -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroyForcibly));
        // srv stays null if start failed before the server was created.
        if (srv != null) srv.close();
    }

    @Test
    public void launcherBootsAnAgentThatRunsAProcess() throws Exception {
        File home = new File(tmp.getRoot(), "agent"), archive = new File(tmp.getRoot(), "archive");
        // The host id h1 matches the -hostId passed by launchAgent.
        Cli.exec(cli, "env", "host", "add", "h1", "-noCheck");
        Cli.exec(cli, "env", "host", "-id", "h1", "config", "logArchiveDir=" + archive);
        // old logs: REG keeps its logs 5 days, other processes the environment's 15 days
        Cli.exec(cli, "process", "-id", "REG", "set", "keepLogsFor=5");
        Path procs = home.toPath().resolve("environments/TEST/processes");
        // Ages in days pair with these files: a REG log of 10 days (past its 5-day keep) and one
        // of 3, then an OTHER log of 20 days (past 15) and one of 10; so only the first and third
        // should be removed.
        Path[] logs = {procs.resolve("REG/log/a.log"), procs.resolve("REG/log/b.log"), procs.resolve("OTHER/log/a.log"), procs.resolve("OTHER/log/b.log")};
        int[] ages = {10, 3, 20, 10};
        for (int i = 0; i < logs.length; i++) {
            Files.createDirectories(logs[i].getParent());
            Files.writeString(logs[i], "x");
            // The long literal keeps days times 86,400,000 ms in long arithmetic; in int, 25 days
            // or more would overflow.
            logs[i].toFile().setLastModified(System.currentTimeMillis() - ages[i] * 86_400_000L);
        }
        Process agent = launchAgent(home, srv.httpPort);
        try {
            // Cleaning happens after the agent reports its environment, so the deletion is waited
            // for rather than asserted at once.
            waitFor(() -> out(home).contains("Environment is TEST"));
            waitFor(() -> !Files.exists(logs[0]) && !Files.exists(logs[2]));
            assertTrue(Files.exists(logs[1]) && Files.exists(logs[3]));
            assertTrue(new File(home, "boot.properties").isFile());
            Cli.exec(cli, "process", "-id", "REG", "host", "h1");
            Cli.exec(cli, "process", "-id", "REG", "start");
            waitFor(() -> "up".equals(status("REG").get("status")));
            long pid = ((Number) status("REG").get("pid")).longValue();
            assertTrue(ProcessHandle.of(pid).isPresent());
            File runDir = new File(home, "environments/TEST/processes/REG");
            // The first run of the process leaves its record as run-1.json in the process
            // directory under the agent home.
            assertTrue(new File(runDir, "run-1.json").isFile());

            // run record and a slice of its output, read from the agent
            assertEquals(true, http.getJSON("/api/run/REG/1", Map.class).get("running"));
            // The stderr slice is read from the agent through the server and retried until it
            // mentions the main class.
            waitFor(() -> String.valueOf(http.getJSON("/api/agent/output/REG?fileName=stderr&runId=1", Map.class).get("data"))
                    .contains("sun.rmi.registry.RegistryImpl"));

            // thread dump, monitoring and bug report of the process and the agent
            waitFor(() -> out(home).contains("JMX connected to REG"));
            http.post("/api/agent/process/threadDump/REG", "");
            assertTrue(new File(runDir, "log/001-dumpthread-000.tdump").length() > 0);
            File br = tmp.newFolder("br");
            // Each attempt empties the folder so that the only zip there is the new one; it
            // retries until the report holds the dump, the run record, and monitor data for both
            // the process (usedHeap) and the agent host (threadCount).
            waitFor(() -> {
                for (File f : br.listFiles()) f.delete();
                Cli.exec(cli, "process", "bugReport", "-processId", "REG", "-processId", "agent:h1", "-outputDir", br.getPath());
                try (ZipFile zip = new ZipFile(br.listFiles()[0])) {
                    Map<?, ?> mon = new ObjectMapper().readValue(zip.getInputStream(zip.getEntry("monitor.json")), Map.class);
                    return zip.getEntry("process/REG/log/001-dumpthread-000.tdump") != null && zip.getEntry("process/REG/run-1.json") != null
                            && mon.containsKey("REG") && ((Map<?, ?>) ((Map<?, ?>) mon.get("REG")).get("data")).containsKey("usedHeap")
                            && mon.containsKey("h1") && ((Map<?, ?>) ((Map<?, ?>) mon.get("h1")).get("data")).containsKey("threadCount");
                }
            });
            // the process's figures also reach the monitor tree, evaluated against the heap rules
            assertTrue(String.valueOf(http.getJSON("/api/monitor/tree?scope=PKG.Reg", Map.class)).contains("percentMaxHeap"));

            // heap dumps of the process (through JMX) and of the agent itself
            Map<?, ?> dump = new ObjectMapper().readValue(Cli.exec(cli, "heapDump", "REG"), Map.class);
            // Dumps of the process land under hprof/<runId>, here run 1, and the agent's own dumps
            // land under hprof/0; the returned path is relative to that folder.
            assertTrue(new File(runDir, "hprof/1/" + dump.get("path")).length() > 0);
            dump = new ObjectMapper().readValue(Cli.exec(cli, "heapDump", "-processType", "AGENT", "h1"), Map.class);
            assertTrue(new File(home, "hprof/0/" + dump.get("path")).length() > 0);

            // a new agent, booted from the kept boot properties (no server at the given port), reattaches to the process
            agent.destroy();
            agent.waitFor();
            agent = launchAgent(home, freePort());
            waitFor(() -> out(home).contains("Reattaching to process REG"));
            assertTrue(out(home).contains("Reading persisted properties"));
            // The process outlived the agent restart under the same pid.
            assertTrue(ProcessHandle.of(pid).isPresent());

            Cli.exec(cli, "process", "-id", "REG", "stop");
            waitFor(() -> "stopped".equals(status("REG").get("status")));
            waitFor(() -> !ProcessHandle.of(pid).isPresent());
            // After the stop, status still reports the last pid of the run.
            assertEquals(pid, ((Number) status("REG").get("pid")).longValue());
            // the logs of the ended run are archived
            waitFor(() -> new File(archive, "TEST/REG").list((d, n) -> n.startsWith("REG-001-std")).length == 2);
        } finally {
            // agent is reassigned during the test, so this destroys whichever agent is current.
            agent.destroy();
            agent.waitFor();
        }
    }

    @Test
    public void serverConnectsToAnAcceptorAgentAndSetsItsCrontab() throws Exception {
        int port = freePort();
        Cli.exec(cli, "env", "host", "add", "127.0.0.1", "-noCheck");
        Cli.exec(cli, "env", "host", "-id", "127.0.0.1", "config", "acceptor=true", "port=" + port, "connectPeriod=1s");
        File home = new File(tmp.getRoot(), "acceptor");
        // The acceptor listens on port and the server connects to it, matching the acceptor=true
        // and port entries set on the host above.
        Process agent = java(home, "-DdumpToStd=true", AgentAcceptorMain.class.getName(), "-acceptor", "-port", String.valueOf(port),
                "-home", home.getPath(), "-hostId", "127.0.0.1");
        try {
            waitFor(() -> out(home).contains("Environment is TEST"));
            Map<?, ?> cron = http.getJSON("/api/agent/crontabSettings?hostId=127.0.0.1", Map.class);
            // The current table is kept so that the finally block can restore it.
            String before = (String) cron.get("crontab");
            assertEquals(home.getPath(), cron.get("agentHome"));
            try {
                http.post("/api/agent/crontab?hostId=127.0.0.1", before + "# psrv test\n");
                // The read-back must equal the posted text exactly, including the appended comment
                // line.
                assertEquals(before + "# psrv test\n", http.getJSON("/api/agent/crontabSettings?hostId=127.0.0.1", Map.class).get("crontab"));
                // a table that the crontab command refuses is reported as failed, and the installed one stays
                try {
                    http.post("/api/agent/crontab?hostId=127.0.0.1", "not a cron line\n");
                    fail("refused crontab reported as set");
                } catch (HttpException expected) {
                }
                assertEquals(before + "# psrv test\n", http.getJSON("/api/agent/crontabSettings?hostId=127.0.0.1", Map.class).get("crontab"));
            } finally {
                // The agent runs on this machine, so the table belongs to the user running the
                // tests; it is restored even when an assertion fails.
                http.post("/api/agent/crontab?hostId=127.0.0.1", before);
            }
        } finally {
            agent.destroy();
            agent.waitFor();
        }
    }

    /** An acceptor agent gets a JDK, the extra libraries and the profiler from the server over the bus, purges old runs, publishes its host,
     *  serves its run and reports a start it refuses. */
    @Test
    public void acceptorAgentRunsOnAToolsJdkAndServesItsRun() throws Exception {
        int port = freePort();
        Cli.exec(cli, "env", "host", "add", "acc", "-noCheck", "-noDefaultNetwork");
        Cli.exec(cli, "env", "host", "-id", "acc", "config", "acceptor=true", "port=" + port, "connectPeriod=1s");
        // The host gets no default network and is given a single route on network default, at
        // loopback.
        Cli.exec(cli, "env", "host", "-id", "acc", "config", "-addNode", "route", "network=default", "address=127.0.0.1");
        File home = new File(tmp.getRoot(), "acc"), tools = new File(tmp.getRoot(), "accTools");
        // an old run record and heap dump are purged, a recent record is kept
        Path old = home.toPath().resolve("environments/TEST/processes/OLD");
        // run-1.json and the heap dump get a modification time of 0 (the epoch) and run-2.json
        // gets the current time; the purge must remove the first two, hprof directory included,
        // and keep the last.
        for (String f : new String[] {"run-1.json", "hprof/1/a.hprof", "run-2.json"}) {
            Files.createDirectories(old.resolve(f).getParent());
            Files.writeString(old.resolve(f), "{}");
            old.resolve(f).toFile().setLastModified(f.equals("run-2.json") ? System.currentTimeMillis() : 0);
        }
        // the server's tools: a JDK 17 whose java runs this JVM's, and async-profiler with an asprof stand-in 
        File jdk = new File(tmp.getRoot(), "zulu17.0.0-ca-jdk17.99.1-linux_x64.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jdk))) {
            z.putNextEntry(new ZipEntry("jdk/bin/java"));
            z.write(("#!/bin/sh\nexec " + System.getProperty("java.home") + "/bin/java \"$@\"\n").getBytes());
        }
        Cli.exec(cli, "tools", "upload", "-file", jdk.getPath());
        // sys is used both to build the expected JDK path and to delete the uploaded JDK in the
        // finally block.
        String sys = SysUtil.getSystem();
        // Tools directory precedence: TOOLS_HOME, otherwise HORIZON_HOME/Tools, otherwise
        // ~/Horizon/Tools.
        ProfilerTest.asprofArchive(Path.of(System.getenv().getOrDefault("TOOLS_HOME", System.getenv().getOrDefault("HORIZON_HOME",
                System.getProperty("user.home") + "/Horizon") + "/Tools")));
        BlockingQueue<String> hostMon = new LinkedBlockingQueue<>();
        // Messages are queued as they arrive, so the last check can poll for the host's figures.
        WebSocketClient ws = new WebSocketClient(new URI("ws://127.0.0.1:" + (srv.httpPort + 2))) {
            @Override public void onOpen(ServerHandshake h) {}
            @Override public void onMessage(String m) { hostMon.add(m); }
            @Override public void onClose(int code, String reason, boolean remote) {}
            @Override public void onError(Exception e) {}
        };
        assertTrue(ws.connectBlocking(10, TimeUnit.SECONDS));
        ws.send("/monitor/host");
        // An empty jar in the server's extraLibs, which the agent is expected to copy into its own
        // home.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(srv.home, "extraLibs/extra.jar")))) {
            z.putNextEntry(new ZipEntry("x.txt"));
        }
        Process agent = java(home, "-DdumpToStd=true", AgentAcceptorMain.class.getName(), "-acceptor", "-port", String.valueOf(port),
                "-home", home.getPath(), "-hostId", "acc", "-toolsHome", tools.getPath());
        try {
            // The purge is checked before anything else is started on the host.
            waitFor(() -> !Files.exists(old.resolve("run-1.json")) && !Files.exists(old.resolve("hprof")));
            assertTrue(Files.exists(old.resolve("run-2.json")));
            File src = new File(tmp.getRoot(), "Talker.java");
            // Run through the single-file source launcher, Talker writes sub/t.txt in its working
            // directory, prints four lines, then sleeps 600,000 ms (ten minutes) to stay up.
            Files.writeString(src.toPath(), "public class Talker { public static void main(String[] a) throws Exception { java.nio.file.Files.createDirectories("
                    + "java.nio.file.Path.of(\"sub\")); java.nio.file.Files.writeString(java.nio.file.Path.of(\"sub/t.txt\"), \"tt\");"
                    + " System.out.println(\"alpha\\nBeta\\ngamma\\nbetamax\"); Thread.sleep(600000); } }");
            String id = (String) ((Map<?, ?>) http.post("/api/env/process", Map.of("name", "Talker", "type", "JAVA_GENERIC", "hostId", "acc",
                    "mainClass", "com.sun.tools.javac.launcher.Main", "args", src.getPath(), "includeExtraLibs", "true"))).get("id");
            Cli.exec(cli, "process", "-id", id, "start");
            waitFor(() -> "up".equals(status(id).get("status")));
            // it runs on the java of the JDK that the agent fetched from the server over the bus
            assertEquals(tools + "/" + sys + "/jdk/17.99.1/jdk/bin/java", ((List<?>) http.getJSON("/api/run/" + id + "/1", Map.class).get("cmdline")).get(0));
            // with the server's extra library, fetched over the bus too
            assertTrue(new File(home, "extraLibs/extra.jar").isFile());

            // output slices: matched lines (any case) less excluded ones, no match, a head from an offset; the agent's own log
            String o = "/api/agent/output/" + id + "?fileName=stdout&runId=1";
            waitFor(() -> "alpha\nBeta\ngamma\nbetamax\n".equals(http.getJSON(o, Map.class).get("data")));
            // Ignoring case, include=beta matches Beta and betamax; exclude=max then drops
            // betamax, which leaves Beta.
            assertEquals("Beta\n", http.getJSON(o + "&include=beta&ignoreCase=true&exclude=max", Map.class).get("data"));
            assertEquals("No match", http.getJSON(o + "&include=zzz", Map.class).get("status"));
            // An offset of 6 skips "alpha\n" (5 letters plus the newline), and maxSize 5 takes
            // exactly "Beta\n".
            assertEquals("Beta\n", http.getJSON(o + "&mode=head&offset=6&maxSize=5", Map.class).get("data"));
            // The agent's own stdout is addressed by host id with processType=agent.
            assertTrue(String.valueOf(http.getJSON("/api/agent/output/acc?processType=agent&fileName=stdout&mode=head&include=Environment", Map.class)
                    .get("data")).contains("Environment is TEST"));
            // a file of the run directory, and the zip of a pattern in a subdirectory
            assertEquals("tt", new String(http.getBytes("/api/remote/file/acc/" + id + "/1?path=run/sub/t.txt")));
            // The zip entry keeps the path relative to the run directory.
            try (ZipInputStream z = new ZipInputStream(http.getAndOpen("/api/remote/getFile/" + id + "?pattern=sub/*.txt"))) {
                assertEquals("sub/t.txt", z.getNextEntry().getName());
                assertEquals("tt", new String(z.readAllBytes()));
            }

            // a running profile deleted: stopped, then gone from the list and the disk
            String q = "/api/profiler/%s?processType=process&processId=" + id;
            // A fresh profile is reported as pending; deleting it while running must report it as
            // no longer pending.
            Map<?, ?> p = http.post(String.format(q, "startProfile") + "&outputType=tree&interval=1ms", "");
            assertEquals(true, p.get("pending"));
            assertEquals(false, ((Map<?, ?>) http.post(String.format(q, "deleteProfile") + "&runId=1&profileId=" + p.get("id"), "")).get("pending"));
            assertEquals(List.of(), http.getJSON(String.format(q, "getProfiles") + "&runId=1", Map.class).get("profiles"));
            assertFalse(new File(home, "environments/TEST/processes/" + id + "/profiles/1/" + p.get("id")).exists());

            // a process logging by itself (a roll size) and writing more than a pipe holds to its standard output runs on
            File chatty = new File(tmp.getRoot(), "Chatty.java"), done = new File(tmp.getRoot(), "chatty.done");
            // done is written only after the whole 200,000-character print and flush return, so
            // its appearance shows the output was drained while the process ran with a 1m roll
            // size.
            Files.writeString(chatty.toPath(), "public class Chatty { public static void main(String[] a) throws Exception { System.out.print(\"x\".repeat(200000));"
                    + " System.out.flush(); java.nio.file.Files.writeString(java.nio.file.Path.of(a[0]), \"done\"); } }");
            String chattyId = (String) ((Map<?, ?>) http.post("/api/env/process", Map.of("name", "Chatty", "type", "JAVA_GENERIC", "hostId", "acc",
                    "mainClass", "com.sun.tools.javac.launcher.Main", "args", chatty.getPath() + " " + done.getPath(), "loggingRollSize", "1m"))).get("id");
            Cli.exec(cli, "process", "-id", chattyId, "start");
            waitFor(done::isFile);

            // a start the agent refuses (an invalid environment variable name) leaves "starting"
            String bad = (String) ((Map<?, ?>) http.post("/api/env/process", Map.of("name", "Bad", "type", "JAVA_GENERIC", "hostId", "acc",
                    "mainClass", "Bad", "environmentVar", List.of(Map.of("name", "A=B", "value", "1"))))).get("id");
            Cli.exec(cli, "process", "-id", bad, "start");
            waitFor(() -> "crashed".equals(status(bad).get("status")));

            // the host's CPU and memory, published on the web socket
            waitFor(() -> {
                // Each attempt waits at most 5 seconds, and messages about other hosts or without
                // systemCpuLoad only lead to another attempt.
                String m = hostMon.poll(5, TimeUnit.SECONDS);
                return m != null && m.contains("\"id\":\"acc\"") && m.contains("systemCpuLoad");
            });
        } finally {
            ws.closeBlocking();
            agent.destroy();
            agent.waitFor();
            // The uploaded JDK is removed so that later runs against the server do not find it.
            Cli.exec(cli, "tools", "delete", "jdk", "-system", sys, "-version", "17.99.1");
        }
    }
}
