/*
 * The tests run a local SOA server that has push monitoring and a user "mon", then connect clients
 * that log in as that user. They check that monitoring events flow from publishers to subscribers
 * through blocking queues, that publishers end when disposed, and that self monitoring works. They
 * also cover the server link's access to a client's run directory and config updates over the bus.
 * server() stores the port that client() later connects to, so server() must be called first in
 * each test.
 */
package com.dorsavia.soa.mon;

import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.soa.CS;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.config.ConfigService;
import com.dorsavia.soa.config.impl.DummyConfigService;
import com.dorsavia.soa.config.impl.UpdatePropertyRequestImpl;
import com.dorsavia.soa.fileslice.FileSlice;
import com.dorsavia.soa.fileslice.impl.CfgGetFileRequest;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.srv.ServerContextFactory;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.mon.impl.PushMonitoringImpl;
import com.dorsavia.soa.util.RunInfoManager;
import com.dorsavia.util.Dispose;
import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * Push monitoring between clients of a SOA server (publish, subscribe, self monitoring), file
 * slices of a client's run directory and config service updates.
 */
public class MonitoringTest {
    /**
     * Timeout in milliseconds for blocking gets on futures.
     */
    static final long T = 20_000;
    /**
     * Clients are inserted at index 0, so they are disposed before the server, which is appended.
     */
    final List<Object> toDispose = new ArrayList<>();

    @After
    public void tearDown() {
        Dispose.dispose(toDispose.toArray());
    }

    /**
     * Builds a client with the given self-monitoring flag, excluding indicators whose names match
     * the regex for a "CPU." prefix. It then logs in as "mon", the user server() creates.
     */
    SOAContext client(String id, int port, boolean selfMonitor) throws Exception {
        SOAContext c = new SOAContextBuilder().processId(id).connectToSOA("127.0.0.1", port)
                .configure(Configs.create(CS.SELF_MONITOR, selfMonitor, CS.EXCLUDED_INDICATORS, "CPU\\..*")).get();
        toDispose.add(0, c);
        c.authenticateWithPassword("mon", "mon-pw".toCharArray()).get(T);
        return c;
    }

    /**
     * Set by server() and read by client().
     */
    int port;

    /** A SOA server on a free port with push monitoring and the user "mon". */
    SOAContextImpl server() throws Exception {
        // Takes an unused port picked by the system, then closes the socket so the server can bind
        // it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        SOAContextImpl srv = (SOAContextImpl) ServerContextFactory.createLocalTestServer(port, "SRV");
        toDispose.add(srv);
        srv.registerService(new PushMonitoringImpl(srv)).get(T);
        // Users are created only through the server's auth service. Clients fail to log in unless
        // this runs first.
        srv.queryService(UserAuthService.class).get(T).createUser("mon", "mon-pw").get(T);
        return srv;
    }

    @Test
    public void publishSubscribeSelfMonitoringAndFileSlices() throws Exception {
        SOAContextImpl srv = server();
        // In this config, instance id 7 has a "rows" attribute. The update test later succeeds for
        // 7 and fails for 8, which is absent.
        byte[] xml = "<config><process processId='X'><opaque instanceId='7'><config rows='3'/></opaque></process></config>".getBytes();
        srv.registerService(new DummyConfigService(srv, Configs.parseXml(xml, 0, xml.length))).get(T);

        SOAContext a = client("A", port, false), b = client("B", port, false);
        BlockingQueue<MonitoringEvent> events = new ArrayBlockingQueue<>(100);
        // subscribeAll receives every resource key of type "job".
        b.queryService(PushMonitoringService.class).get(T).subscribeAll("job", events::add).get(T);
        Publisher pub = a.queryService(PushMonitoringService.class).get(T).getPublisher("job", "nightly").get(T);
        // Arguments alternate key and value, so this publishes state=running and done=3.
        pub.publish("state", "running", "done", 3);
        // poll returns null after 10 s, and then the next line fails with a NullPointerException.
        MonitoringEvent e = events.poll(10, TimeUnit.SECONDS);
        assertEquals("nightly", e.getResourceKey());
        assertEquals("running", e.getData().get("state"));
        // Casting to Number keeps the check independent of the numeric type the value arrives as.
        assertEquals(3, ((Number) e.getData().get("done")).intValue());
        // a late subscriber first gets the accumulated values
        BlockingQueue<MonitoringEvent> late = new ArrayBlockingQueue<>(10);
        // This second publish changes only "state". It is awaited before the late subscription so
        // that the subscription starts after the update.
        pub.publish("state", "finished");
        assertEquals("finished", events.poll(10, TimeUnit.SECONDS).getData().get("state"));
        b.queryService(PushMonitoringService.class).get(T).subscribe("job", "nightly", late::add).get(T);
        // The late subscriber's first event merges all values so far: state=finished from the
        // second publish and done=3 from the first.
        e = late.poll(10, TimeUnit.SECONDS);
        assertEquals("finished", e.getData().get("state"));
        assertEquals(3, ((Number) e.getData().get("done")).intValue());

        // self monitoring publishes the process's indicators under its process id
        SOAContext self = client("SELF", port, true);
        Map<String, Object> data = null;
        BlockingQueue<MonitoringEvent> selfEvents = new ArrayBlockingQueue<>(100);
        b.queryService(PushMonitoringService.class).get(T).subscribe("clientProcess", "SELF", selfEvents::add).get(T);
        // Reads events until one arrives. If a poll times out after 15 s, data stays null and the
        // next assertion fails.
        for (MonitoringEvent m; data == null && (m = selfEvents.poll(15, TimeUnit.SECONDS)) != null; ) data = m.getData();
        assertNotNull(data);
        // Memory indicators are present, while CPU ones are filtered out by the excluded-indicator
        // regex given in client().
        assertTrue(data.toString(), data.keySet().stream().anyMatch(k -> k.startsWith("Memory.")));
        assertFalse(data.toString(), data.keySet().stream().anyMatch(k -> k.startsWith("CPU.")));

        // head and tail of the STDOUT of a client's run, read from the server
        File dir = Files.createTempDirectory("run").toFile();
        // The file name holds process id A and run id 3, matching the runId that the requests
        // below ask for.
        File log = new File(dir, "A-3-20260101-120000.log");
        Files.write(log.toPath(), "first line\nsecond line\nthird line\n".getBytes());
        ((SOAContextImpl) a).getLink().enableRemoteControl(dir);
        ServerIbusLink link = (ServerIbusLink) srv.getLink();
        // A maxSize of 11 is exactly the length of "first line\n", so head returns the first line
        // and nothing more.
        FileSlice head = link.getFileSlice(new CfgGetFileRequest("processId", "A", "processType", "PROCESS", "runId", 3,
                "fileName", "STDOUT", "mode", "head", "maxSize", 11)).get(T);
        assertEquals("first line\n", head.getData());
        // The file is 34 characters long, so the last 15 are "ine\nthird line\n". Tail drops the
        // partial line and returns only "third line\n".
        FileSlice tail = link.getFileSlice(new CfgGetFileRequest("processId", "A", "processType", "PROCESS", "runId", 3,
                "fileName", "STDOUT", "mode", "tail", "maxSize", 15)).get(T);
        assertEquals("third line\n", tail.getData());
        try {
            // No file in the run directory has run id 4, so the request is refused with "Unknown
            // runId".
            link.getFileSlice(new CfgGetFileRequest("processId", "A", "processType", "PROCESS", "runId", 4, "fileName", "STDOUT")).get(T);
            fail();
        } catch (Exception ex) {
            assertTrue(ex.toString(), ex.toString().contains("Unknown runId"));
        }
        log.delete();
        dir.delete();

        // config service updates through the bus
        ConfigService cs = a.queryService(ConfigService.class).get(T);
        // Instance 7 exists in the config registered above, so the property change is confirmed in
        // the feedback.
        assertTrue(cs.updateProperty(new UpdatePropertyRequestImpl("7", "rows", "5", null)).get(T).getFeedback().contains("Successfully changed property rows"));
        try {
            cs.updateProperty(new UpdatePropertyRequestImpl("8", "rows", "5", null)).get(T);
            fail();
        } catch (Exception ex) {
            assertTrue(ex.toString(), ex.toString().contains("Cannot find instanceId 8"));
        }
    }

    @Test
    public void publisherEndsAndRemoteControlOfAClient() throws Exception {
        SOAContextImpl srv = server();
        SOAContext a = client("A", port, false), b = client("B", port, false), c = client("C", port, false);
        // a publisher disposed by its client, or lost with its client, ends for the subscribers
        BlockingQueue<MonitoringEvent> events = new ArrayBlockingQueue<>(100);
        // The subscription is kept so that it can be cancelled below.
        Subscription sub = b.queryService(PushMonitoringService.class).get(T).subscribeAll("job", events::add).get(T);
        Publisher p1 = a.queryService(PushMonitoringService.class).get(T).getPublisher("job", "p1").get(T);
        p1.publish("x", 1);
        MonitoringEvent e = events.poll(10, TimeUnit.SECONDS);
        // Key and data are concatenated so that one assertion checks both: "p1" followed by the
        // map {x=1}.
        assertEquals("p1{x=1}", e.getResourceKey() + e.getData());
        // Disposing a publisher sends subscribers a final DESTROY event with the reset flag set.
        p1.dispose();
        e = events.poll(10, TimeUnit.SECONDS);
        assertTrue(e.getResourceKey() + e.getData(), e.getResourceKey().equals("p1") && e.isReset());
        assertEquals(MonitoringEvent.Type.DESTROY, e.getType());
        c.queryService(PushMonitoringService.class).get(T).getPublisher("job", "p2").get(T).publish("y", 2);
        assertEquals("p2", events.poll(10, TimeUnit.SECONDS).getResourceKey());
        // Disposing the whole client C also ends its publisher p2, with a reset event.
        Dispose.dispose(c);
        e = events.poll(10, TimeUnit.SECONDS);
        assertTrue(e.getResourceKey() + e.getData(), e.getResourceKey().equals("p2") && e.isReset());
        sub.cancel();
        // This publish happens after the cancel, so the event queue must stay empty; that is
        // checked near the end, once the remaining steps have given the event time to arrive.
        a.queryService(PushMonitoringService.class).get(T).getPublisher("job", "p3").get(T).publish("z", 3);

        // the server reads the run dir of a client: today's files, its runs, a log, a thread dump
        File dir = Files.createTempDirectory("run").toFile();
        // Today's date in the log-file name format. Only the file carrying it is listed by
        // getClientFileList.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Files.write(new File(dir, "A-4-" + today + "-000000.log").toPath(), "started\n".getBytes());
        Files.write(new File(dir, "A-3-20260101-120000.log").toPath(), "old run\n".getBytes());
        // Runs 3 and 4 are persisted in the run directory, and getRuns reads them below.
        RunInfoManager runs = new RunInfoManager(dir.toPath(), "A", JsonUtils.MAPPER);
        runs.persist(runs.getNewRunInfo(3));
        runs.persist(runs.getNewRunInfo(4));
        ((SOAContextImpl) a).setRunDir(dir.getPath());
        ((SOAContextImpl) a).getLink().enableRemoteControl(dir);
        ServerIbusLink link = (ServerIbusLink) srv.getLink();
        // C was disposed above, so it is no longer connected.
        assertTrue(link.isProcessConnected("A"));
        assertFalse(link.isProcessConnected("C"));
        assertEquals(Collections.singletonList("A-4-" + today + "-000000.log"), link.getClientFileList("A").get(T));
        // A limit of 1 returns only the newest run, 4; a limit of 0 returns both, newest first.
        assertEquals("[4]", link.getRuns("A", 1).get(T).runIds.toString());
        assertEquals("[4, 3]", link.getRuns("A", 0).get(T).runIds.toString());
        // openLog also serves a file from an older run, not only today's.
        try (InputStream in = link.openLog("A", "A-3-20260101-120000.log")) {
            assertEquals("old run\n", new String(in.readAllBytes()));
        }
        // The client writes the dump into its run directory as a file whose name starts with
        // "jstack-". This happens asynchronously, so the directory is polled up to 100 times, 50
        // ms apart.
        link.clientThreadDump("A");
        File[] dumps = {};
        for (int i = 0; i < 100 && dumps.length == 0; i++, Thread.sleep(50)) dumps = dir.listFiles((d, n) -> n.startsWith("jstack-"));
        assertEquals(1, dumps.length);
        assertTrue(new String(Files.readAllBytes(dumps[0].toPath())).contains("\"main\""));
        // Still empty, which shows that the cancelled subscription received nothing from p3.
        assertTrue(events.toString(), events.isEmpty());
        // Reverse path order deletes files before their directory.
        Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
    }
}
