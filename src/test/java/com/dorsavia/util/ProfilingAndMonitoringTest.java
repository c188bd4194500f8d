/*
 * Tests profiling, throughput logging, JMX-style monitors, CPU pinning, platform detection, native
 * library loading and request round-trip timing. The profiler test builds a Profiler from
 * Properties, records checkpoints into a TimeInfo, formats it through two loggers, serialises it
 * and dispatches it to handlers. The throughput test drives a ThroughputLoggerAdapter with a
 * controlled clock so that logging can be counted deterministically. The platform test expects
 * Linux, a fallback CPU tool and a JDK that ships lib/libsyslookup.so.
 */
package com.dorsavia.util;

import com.dorsavia.time.ControlledTimeProviderImpl;
import com.dorsavia.util.checkup.ThreadLogUtils;
import com.dorsavia.util.thrpt.ThroughputLogger;
import com.dorsavia.util.thrpt.ThroughputLoggerAdapter;
import com.dorsavia.util.cpu.CPU;
import com.dorsavia.util.cpu.DummyCPUTool;
import com.dorsavia.util.jmx.CPUMonitor;
import com.dorsavia.util.jmx.IndicatorSet;
import com.dorsavia.util.jmx.MemoryMonitor;
import com.dorsavia.util.platforms.JVMVersion;
import com.dorsavia.util.platforms.LibLoader;
import com.dorsavia.util.platforms.Platform;
import com.dorsavia.util.prof.CheckPoint;
import com.dorsavia.util.prof.DisabledTimeInfo;
import com.dorsavia.util.prof.Profiler;
import com.dorsavia.util.prof.TimeInfo;
import com.dorsavia.util.roundtrip.RequestCache;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import static org.junit.Assert.*;

/** Profiling with TimeInfo, throughput logging, JMX monitors, CPU pinning fallback, platforms and LibLoader. */
public class ProfilingAndMonitoringTest {

    /**
     * Gives each test its own temporary directory, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void profiler() throws Exception {
        Properties p = new Properties();
        // Synchronous mode lets formatting and handlers be checked right after the calls return.
        p.setProperty("async", "false");
        p.setProperty("computePeriod", "2");
        p.setProperty("detailLevel.totals", "total");
        Profiler prof = new Profiler(p, null);
        try {
            CheckPoint in = new CheckPoint("In"), out = new CheckPoint("Out");
            // With computePeriod 2, the first info requested comes back disabled and the second is
            // the one that records timestamps.
            TimeInfo skipped = prof.getInfo("order-1");
            assertTrue(skipped instanceof DisabledTimeInfo);
            TimeInfo ti = prof.getInfo("order-2");
            assertFalse(ti instanceof DisabledTimeInfo);
            ti.addTimestamp(in);
            // The 2 ms sleep between the two checkpoints is why latency must be at least 2,000,000
            // ns.
            Thread.sleep(2);
            ti.addTimestamp(out);
            assertEquals(2, ti.getCount());
            assertTrue(ti.getLatencyNanos() >= 2_000_000);
            String full = prof.getLogger("orders").format(ti);
            assertTrue(full, full.contains("order-2") && full.contains("In") && full.contains("Out"));
            // The totals logger is configured with the total detail level, so its output leaves
            // out checkpoint names such as In.
            String total = prof.getLogger("totals").format(ti);
            assertFalse(total, total.contains("In"));

            byte[] buf = new byte[256];
            int len = ti.writeTo(buf, 0);
            // readFrom takes the read position in a one-element array, and the decoded info must
            // match count, last checkpoint code and its nanos.
            TimeInfo back = TimeInfo.readFrom(buf, new int[]{0});
            assertEquals(2, back.getCount());
            assertEquals("Out", back.getLast().getPoint().getCode());
            assertEquals(ti.getLast().getNanos(), back.getLast().getNanos());
            assertTrue(len > 0);

            List<String> handled = new ArrayList<>();
            // The middle handler throws, yet the last handler still runs, and handlers are called
            // in the order they were added.
            prof.addHandler((t, cat) -> handled.add(cat + ":" + t.getContext()));
            prof.addHandler((t, cat) -> {
                throw new IllegalStateException("a failing handler does not stop the others");
            });
            prof.addHandler((t, cat) -> handled.add("last"));
            prof.handle(ti, "orders");
            assertEquals(List.of("orders:order-2", "last"), handled);
        } finally {
            // Disposing in finally releases the profiler even when an assertion fails.
            prof.dispose();
        }
    }

    /** Counts the lines logged through getName, which only the log line reads. */
    static class Counting extends ThroughputLoggerAdapter {
        /**
         * Fed to getCounter; the test raises it by hand between iterations.
         */
        long counter;
        /**
         * Counts calls to getName, used here as the number of log lines produced.
         */
        int logged;
        /**
         * Returned by isAlive; clearing it lets the manager drop this adapter from its alive
         * count.
         */
        boolean alive = true;

        Counting(ThroughputLogger mgr) {
            super(mgr, 100, 3000);
        }

        @Override
        public boolean isAlive() {
            return alive;
        }

        @Override
        public long getCounter() {
            return counter;
        }

        @Override
        protected String getName() {
            logged++;
            return "counting";
        }
    }

    /**
     * Four scans, each advancing the clock by one second and the counter by 10, must log nothing.
     */
    @Test
    public void throughputLogging() throws Exception {
        ControlledTimeProviderImpl clock = new ControlledTimeProviderImpl();
        ThroughputLogger mgr = new ThroughputLogger(1000, clock);
        Counting a = new Counting(mgr);
        mgr.register(a);
        a.iterate();
        for (int scan = 1; scan <= 4; scan++) {
            a.counter += 10;
            clock.elapseNanos(1_000_000_000L);
            a.iterate();
            assertEquals("scan " + scan, 0, a.logged);
        }
        // A further increase of 10 with no time elapsed produces the first log line.
        a.counter += 10;
        a.iterate();
        assertEquals(1, a.logged);
        // Iterating again with no counter change must not log a second time.
        a.iterate();
        assertEquals(1, a.logged);
        // A jump of 500 produces another line.
        a.counter += 500;
        a.iterate();
        assertEquals(2, a.logged);
        assertEquals(1, mgr.getAliveCount());
        // Once isAlive turns false, the next iteration removes the adapter from the alive count.
        a.alive = false;
        a.iterate();
        assertEquals(0, mgr.getAliveCount());
        mgr.dispose();
    }

    @Test
    public void monitoringAndPlatform() throws Exception {
        // CPU load is reported with two decimals and a percent sign, with commas allowed for
        // grouping; memory is given in whole megabytes.
        assertTrue(CPUMonitor.INSTANCE.getCurrent(), CPUMonitor.INSTANCE.getCurrent().matches("[0-9,]+\\.[0-9]{2}%"));
        assertTrue(CPUMonitor.INSTANCE.getCores().matches("[0-9,]+\\.[0-9]{2}"));
        assertTrue(MemoryMonitor.INSTANCE.getMax(), MemoryMonitor.INSTANCE.getMax().matches("[0-9]+MB"));
        // The set is created with the two names CPU and MEM, and each is then bound to a monitor
        // instance before logging.
        IndicatorSet set = new IndicatorSet("probe", "CPU", "MEM");
        set.addInstance("CPU", CPUMonitor.INSTANCE);
        set.addInstance("MEM", MemoryMonitor.INSTANCE);
        set.log();
        ThreadLogUtils.logStackTrace(Pattern.compile("main"));

        // With no pinning support, the CPU tool is the dummy: it reports -1 for the current CPU,
        // and pinning does not throw.
        assertTrue(CPU.getInstance() instanceof DummyCPUTool);
        assertEquals(-1, CPU.getCPU());
        CPU.pinWith(CPU.cpu(0));

        assertEquals(Runtime.version().feature(), JVMVersion.current().getVersion());
        assertTrue(Platform.CURRENT.isLinux());
        assertEquals("libfoo.so", Platform.CURRENT.getLibName("foo"));

        // Lays out natives/<platform key> under a class path root and copies a real shared library
        // from the running JDK into it, so LibLoader can find and load it.
        File root = tmp.newFolder("natives-root");
        File dir = new File(root, "natives/" + Platform.CURRENT.getKey());
        assertTrue(dir.mkdirs());
        Files.copy(new File(System.getProperty("java.home"), "lib/libsyslookup.so").toPath(), new File(dir, "libsyslookup.so").toPath());
        Files.write(new File(dir, "data.txt").toPath(), "x".getBytes());
        // A null parent class loader limits resource lookup to the temporary root.
        try (URLClassLoader cl = new URLClassLoader(new URL[]{root.toURI().toURL()}, null)) {
            LibLoader loader = new LibLoader("natives", cl);
            loader.load("syslookup");
            // A missing file is tolerated when the flag is false, but raises FileNotFoundException
            // when it is true.
            loader.loadFiles(false, "missing.so");
            try {
                loader.loadFiles(true, "missing.so");
                fail();
            } catch (java.io.FileNotFoundException expected) {
            }
        }
    }

    @Test
    public void requestCacheMeasuresAReplyWithoutTimeInfo() throws Exception {
        RequestCache<Integer, String> cache = new RequestCache<>();
        TimeInfo sent = new TimeInfo("req", 2);
        sent.addTimestamp(new CheckPoint("Send"));
        cache.put(1, "req", sent);
        Thread.sleep(5);
        // Replying with a null TimeInfo still measures the round trip from put, at least the 5 ms
        // slept, and removes the request from the cache.
        assertTrue(cache.reply(1, null).getRoundtripMillis() >= 5);
        assertEquals(0, cache.size());
    }

    @Test
    public void timeInfoSerializerKeepsTheStreamAfterNullAndEmptyInfos() throws Exception {
        // An info with no timestamps has no first checkpoint and reports latency -1.
        TimeInfo empty = new TimeInfo("none", 0);
        assertNull(empty.getFirst());
        assertEquals(-1, empty.getLatencyNanos());

        TimeInfo ti = new TimeInfo("order", 2);
        ti.addTimestamp(new CheckPoint("In"));
        TimeInfo.IO io = new TimeInfo.IO();
        byte[] buf = new byte[256];
        // write returns the end offset, so the second info is written after the null one; reading
        // back gives an empty info first, then the real one, which shows the null entry left the
        // stream aligned.
        int len = io.write(buf, 0, null);
        io.write(buf, len, ti);
        int[] pos = {0};
        assertEquals(0, io.read(buf, pos).getCount());
        TimeInfo back = io.read(buf, pos);
        assertEquals(1, back.getCount());
        assertEquals(ti.getFirst().getNanos(), back.getFirst().getNanos());
    }
}
