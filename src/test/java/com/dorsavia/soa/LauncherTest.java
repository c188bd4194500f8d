/*
 * Starts a local test SOA server with a config service that describes two processes, plus a push
 * monitoring service. It runs Launcher in child JVMs on the test's class path. A running CONT
 * container is checked through the service it builds and its monitoring data. ONCE must exit with
 * 0 after building, and a launch missing the port and token must exit with 1. All runs write to
 * one log file.
 */
package com.dorsavia.soa;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.config.impl.DummyConfigService;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.srv.ServerContextFactory;
import com.dorsavia.soa.mon.PushMonitoringService;
import com.dorsavia.soa.mon.impl.PushMonitoringImpl;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.impl.RFBuilder;
import com.dorsavia.soa.resfind.impl.ResourceInfoImpl;
import com.dorsavia.util.Dispose;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * com.dorsavia.soa.Launcher run as a child process against a SOA server whose config service knows it.
 */
public class LauncherTest {
    /**
     * Wait bound passed to every promise get in this class.
     */
    static final long T = 20_000;

    /**
     * Runs Launcher with the current JVM and class path. props go before the main class name, so
     * they arrive as system properties; stdout and stderr both go to the log.
     */
    static Process launch(File log, String... props) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(props));
        cmd.add(Launcher.class.getName());
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
    }

    /**
     * Config XML for one process on the given port at a loopback host, with one opaque module of
     * instance 7 built by RFBuilder. The module is named fromContainer only for CONT, which is the
     * name the test queries.
     */
    static String process(String id, int port) {
        return "<process processId='" + id + "'><processInfo processId='" + id + "' port='" + port + "'>"
                + "<host id='test_localhostId' name='test_localhost' network='default'><route network='default' address='127.0.0.1'/></host></processInfo>"
                + "<opaque instanceId='7' name='" + (id.equals("CONT") ? "fromContainer" : "other") + "' builder='"
                + RFBuilder.class.getName() + "'><config/></opaque></process>";
    }

    @Test
    public void containerBuildsItsModulesAndStops() throws Exception {
        int port = SoaServerTest.freePort(), cport = SoaServerTest.freePort();
        SOAContextImpl srv = (SOAContextImpl) ServerContextFactory.createLocalTestServer(port, "SRV");
        File log = File.createTempFile("launcher", ".log");
        try {
            String xml = "<config>" + process("CONT", cport) + process("ONCE", SoaServerTest.freePort()) + "</config>";
            byte[] b = xml.getBytes(StandardCharsets.UTF_8);
            srv.registerService(new DummyConfigService(srv, Configs.parseXml(b, 0, b.length))).get(T);
            srv.registerService(new PushMonitoringImpl(srv)).get(T);
            Map<String, Object> container = new ConcurrentHashMap<>(), instance = new ConcurrentHashMap<>();
            PushMonitoringService pms = srv.queryService(PushMonitoringService.class).get(T);
            // Both callbacks merge every non-null event data into concurrent maps, so the waits
            // below see fields that arrive in separate events and on other threads.
            pms.subscribe("container", "CONT", e -> {if (e.getData() != null) container.putAll(e.getData());}).get(T);
            pms.subscribe("instance", "CONT/7", e -> {if (e.getData() != null) instance.putAll(e.getData());}).get(T);

            // The auth token for CONT is valid for one minute from now.
            Process p = launch(log, "-Dcs.port=" + port, "-Dcs.host=127.0.0.1", "-Dcs.processId=CONT",
                    "-Dcs.authToken=" + srv.generateAuthToken("CONT", null, System.currentTimeMillis() + 60_000));
            try {
                // the module's service, registered by the container, is reachable from the server
                ResourceFinder rf = srv.queryService(ResourceFinder.class, "fromContainer").get(T);
                // Registering and then locating through this proxy shows that the service built in
                // the child process answers calls.
                rf.register(new ResourceInfoImpl("a", "b", "c", "d", null)).get(T);
                assertEquals("d", rf.locate("a", "c").get(T).getResourceId());
                // Waits up to 10 s for the container's init flag. The instance wait keys on
                // progress, and once progress is there the instance's init flag must be there too.
                for (int i = 0; i < 100 && !container.containsKey(ServiceContainer.SUCCESSFUL_INIT); i++) Thread.sleep(100);
                assertEquals(Boolean.TRUE, container.get(ServiceContainer.SUCCESSFUL_INIT));
                for (int i = 0; i < 100 && !instance.containsKey("progress"); i++) Thread.sleep(100);
                assertEquals(Boolean.TRUE, instance.get(ServiceContainer.SUCCESSFUL_INIT));
                assertNotNull(instance.get("progress"));
            } finally {
                p.destroy();
                p.waitFor(20, TimeUnit.SECONDS);
            }

            Process once = launch(log, "-Dcs.port=" + port, "-Dcs.host=127.0.0.1", "-Dcs.processId=ONCE", "-Dcs.stopAfterBuild=true",
                    "-Dcs.authToken=" + srv.generateAuthToken("ONCE", null, System.currentTimeMillis() + 60_000));
            // With stopAfterBuild the launcher must exit by itself within 60 s, and with code 0.
            assertTrue("launcher did not stop", once.waitFor(60, TimeUnit.SECONDS));
            String out = new String(Files.readAllBytes(log.toPath()));
            assertEquals(out, 0, once.exitValue());
            assertTrue(out, out.contains("Container successfully initialized"));

            // Without cs.port and an auth token the container cannot start, so the launcher must
            // exit with code 1 and log the failure.
            Process bad = launch(log, "-Dcs.host=127.0.0.1", "-Dcs.processId=CONT");
            assertTrue(bad.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, bad.exitValue());
            assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Error while starting container"));
        } finally {
            // Disposes the server and deletes the shared log even when an assertion fails.
            Dispose.dispose(srv);
            log.delete();
        }
    }
}
