package com.dorsavia.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsavia.fmk2.agent.AgentLauncher;
import com.dorsavia.psrv.cli.Cli;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.PsrvServer;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** AgentLauncher boots an agent from a running server, which starts, reattaches to and stops a process through it. */
public class AgentJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(300);
        }
    }

    static Map<?, ?> status(File cli) throws Exception {
        return new ObjectMapper().readValue(Cli.exec(cli, "process", "-id", "REG", "status"), Map.class);
    }

    static String out(File home) throws Exception {
        return Files.readString(new File(home.getPath() + ".out").toPath());
    }

    private Process launchAgent(File home, int port) throws Exception {
        return PsrvServer.java(new File(home.getPath() + ".out"), "-DdumpToStd=true", AgentLauncher.class.getName(),
                "-host", "127.0.0.1", "-port", String.valueOf(port), "-home", home.getPath(), "-hostId", "h1");
    }

    @Test
    public void agentBootsStartsReattachesAndStopsAProcess() throws Exception {
        File cli = tmp.newFolder("cli"), home = new File(tmp.getRoot(), "agent");
        int port;
        try (PsrvServer srv = new PsrvServer(new File(tmp.getRoot(), "psrv"), "-allowPkgInstallWithoutDist", "true")) {
            port = srv.httpPort;
            Cli.exec(cli, "host", "127.0.0.1");
            Cli.exec(cli, "config", "port", String.valueOf(port));
            Cli.exec(cli, "login", "admin", "admin");
            // a package with a Java process (any long-running JDK main) installed in the environment
            SimpleClient http = new PsrvClient(cli).newHttpClient();
            String url = (String) ((Map<?, ?>) http.post("/api/workspace/package?id=PKG", new HashMap<>())).get("url");
            http.post(url + "/process", Map.of("name", "Reg", "type", "JAVA_TEMPLATE", "mainClass", "sun.rmi.registry.RegistryImpl",
                    "args", "0", "schedulingType", "OFF"));
            http.post(url + "/publish", Map.of("version", "1.0.0"));
            Cli.exec(cli, "package", "install", "PKG", "-version", "1.0.0");

            Process agent = launchAgent(home, port);
            try {
                waitFor(() -> Cli.exec(cli, "env", "host", "list").contains("h1"));
                assertTrue(new File(home, "boot.properties").isFile());
                Cli.exec(cli, "process", "-id", "REG", "host", "h1");
                Cli.exec(cli, "process", "-id", "REG", "start");
                waitFor(() -> "up".equals(status(cli).get("status")));
                long pid = ((Number) status(cli).get("pid")).longValue();
                assertTrue(ProcessHandle.of(pid).isPresent());
                File runDir = new File(home, "environments/TEST/processes/REG");
                assertTrue(new File(runDir, "run-1.json").isFile());

                // heap dumps of the process (through JMX) and of the agent itself
                waitFor(() -> out(home).contains("JMX connected to REG"));
                Map<?, ?> dump = new ObjectMapper().readValue(Cli.exec(cli, "heapDump", "REG"), Map.class);
                assertTrue(new File(runDir, "hprof/1/" + dump.get("path")).length() > 0);
                dump = new ObjectMapper().readValue(Cli.exec(cli, "heapDump", "-processType", "AGENT", "h1"), Map.class);
                assertTrue(new File(home, "hprof/0/" + dump.get("path")).length() > 0);

                // a new agent reattaches to the running process
                agent.destroy();
                agent.waitFor();
                agent = launchAgent(home, port);
                Thread.sleep(1000);
                waitFor(() -> out(home).contains("Reattaching to process REG"));
                assertTrue(ProcessHandle.of(pid).isPresent());

                Cli.exec(cli, "process", "-id", "REG", "stop");
                waitFor(() -> "stopped".equals(status(cli).get("status")));
                waitFor(() -> !ProcessHandle.of(pid).isPresent());
                assertEquals(pid, ((Number) status(cli).get("pid")).longValue());
            } finally {
                agent.destroy();
                agent.waitFor();
            }
        }
        // with the server down, the launcher boots from the boot properties it kept
        Process agent = launchAgent(home, port);
        try {
            waitFor(() -> out(home).contains("Starting agent"));
            assertTrue(out(home).contains("Reading persisted properties"));
        } finally {
            agent.destroy();
            agent.waitFor();
        }
        assertFalse(agent.isAlive());
    }
}
