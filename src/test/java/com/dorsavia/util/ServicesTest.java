/*
 * Tests rate limiters, correlation of requests with replies, the application context, file
 * watching and version checks. The limiter test uses a controlled clock so that window arithmetic
 * can be traced exactly, then a short real-time sleep. The request test runs a server thread that
 * reads messages from Echo's queue and dispatches replies, and each Requester decides which
 * replies it keeps and when to stop. The app context test registers and creates services, then
 * watches a file through J7FileWatcher and checks that events stop after dispose.
 */
package com.dorsavia.util;

import com.dorsavia.time.ControlledTimeProviderImpl;
import com.dorsavia.util.appctx.DefaultAppContext;
import com.dorsavia.util.request.AsyncCallback;
import com.dorsavia.util.request.RequestProvider;
import com.dorsavia.util.request.RequestTimeoutException;
import com.dorsavia.util.request.Requester;
import com.dorsavia.util.request.Response;
import com.dorsavia.util.version.Version;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;

/** Rate limiting, request/reply correlation, the app context, file watching and version checks. */
public class ServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rateLimiters() throws Exception {
        ControlledTimeProviderImpl clock = new ControlledTimeProviderImpl();
        // Starting the controlled clock well above zero keeps window arithmetic away from time
        // zero.
        clock.setTimeNanos(10_000_000_000L);
        // The numbers below fit a sliding window of 100 ms that allows 3 operations.
        TPRateLimiter tp = new TPRateLimiter(3, 100, clock);
        assertEquals(3, tp.availableOps());
        tp.op(2);
        assertEquals(1, tp.availableOps());
        clock.elapseNanos(60_000_000);
        tp.op();
        assertEquals(0, tp.availableOps());
        // Two operations were taken at t0 and one at 60 ms; the t0 operations leave the window at
        // 100 ms, 40 ms from now.
        assertEquals(40, tp.remainingTime(TimeUnit.MILLISECONDS));
        clock.elapseNanos(40_000_000);
        // At 100 ms the two operations from t0 have expired, freeing 2.
        assertEquals(2, tp.availableOps());
        assertEquals(1, tp.availableOps(1));
        // The new limiter keeps the history, so 5 allowed minus the 1 recent operation leaves 4.
        TPRateLimiter wider = tp.changeRate(5, 100);
        assertEquals(4, wider.availableOps());
        try {
            // Asking for 4 operations at once exceeds the limit of 3 and is rejected, not delayed.
            tp.op(4);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // A limit of zero operations is refused at construction.
            new TPRateLimiter(0, 100, clock);
            fail();
        } catch (IllegalStateException expected) {
        }

        DefaultRateLimiter real = new DefaultRateLimiter(2, 150);
        real.op(2);
        assertEquals(0, real.availableOps());
        long t0 = System.nanoTime();
        // After using both operations, sleep blocks until one is free again, about the 150 ms
        // window; the check allows 140 ms as a lower bound and 1 s as an upper bound.
        real.sleep(1);
        long slept = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - t0);
        assertTrue("slept " + slept, slept >= 140 && slept < 1000);
        assertEquals(2, real.availableOps());
    }

    /** Replies are correlated by the request text they start with. */
    static class Echo extends RequestProvider<String, String, Object> {
        /**
         * Outgoing messages are queued here for the server thread in requestReply to answer.
         */
        final BlockingQueue<String> sent = new LinkedBlockingQueue<>();

        Echo() {
            super(2000);
        }

        @Override
        protected void sendMessage(String msg) {
            sent.add(msg);
        }
    }

    /**
     * Keeps only responses that start with prefix and hangs up after count kept ones; waitMore
     * returns false.
     */
    static Requester<String> expecting(String prefix, int count) {
        // Counts kept responses across calls, so a requester object must not be reused for a
        // second request.
        AtomicInteger got = new AtomicInteger();
        return new Requester<String>() {
            @Override
            public void lookup(Response<String> resp) {
                if (resp.message.startsWith(prefix)) {
                    resp.keep();
                    if (got.incrementAndGet() == count)
                        resp.hangup();
                }
            }

            @Override
            public boolean waitMore() {
                return false;
            }
        };
    }

    @Test
    public void requestReply() throws Exception {
        Echo echo = new Echo();
        Thread server = new Thread(() -> {
            try {
                // Serves until stop arrives; silent gets no reply, so the requester waits until
                // its timeout.
                for (String m; !(m = echo.sent.take()).equals("stop"); ) {
                    if (m.equals("silent"))
                        continue;
                    // No pending request keeps a reply starting with unrelated, so dispatch
                    // reports it as not taken.
                    assertFalse(echo.dispatch("unrelated"));
                    // Requests starting with multi get three numbered replies; others get one.
                    for (int i = 0; i < (m.startsWith("multi") ? 3 : 1); i++)
                        echo.dispatch(m + ":" + i);
                }
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        try {
            assertEquals("ping:0", echo.sendRequest("ping", expecting("ping", 1)));
            assertEquals(Arrays.asList("multi:0", "multi:1", "multi:2"), echo.sendRequestMulti("multi", expecting("multi", 3)));
            try {
                echo.sendRequest("silent", 100, expecting("silent", 1));
                fail();
            } catch (RequestTimeoutException e) {
                // The timeout exception carries the responses kept so far, none in this case.
                assertTrue(e.getResponses().isEmpty());
            }
            List<String> async = new ArrayList<>();
            // One count comes from the three multi-async replies and one from the silent request's
            // timeout.
            CountDownLatch done = new CountDownLatch(2);
            AsyncCallback<String> cb = new AsyncCallback<String>() {
                @Override
                public void onResponse(List<String> list) {
                    async.addAll(list);
                    done.countDown();
                }

                @Override
                public void onTimeout() {
                    async.add("timeout");
                    done.countDown();
                }

                @Override
                public void onInterrupt() {
                }
            };
            echo.sendAsyncRequest(null, "multi-async", 1000, expecting("multi-async", 3), cb);
            echo.sendAsyncRequest(null, "silent", 100, expecting("silent", 1), cb);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertTrue(async.toString(), async.containsAll(Arrays.asList("multi-async:0", "multi-async:2", "timeout")));
            // After both async requests finish, nothing remains pending.
            assertFalse(echo.hasPendingRequests());
        } finally {
            // Stopping the server thread and killing outstanding requests in finally ends the test
            // even after a failure.
            echo.sent.add("stop");
            server.join(5000);
            echo.killAll();
        }
    }

    @Test
    public void appContextAndFileWatch() throws Exception {
        DefaultAppContext ctx = new DefaultAppContext("test");
        File f = tmp.newFile("watched.txt");
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        J7FileWatcher w = null;
        try {
            ctx.registerService(Runnable.class, () -> { }, "noop");
            assertTrue(ctx.hasService(Runnable.class, "noop"));
            // The service was registered under the name noop, so an unnamed lookup with the flag
            // false finds nothing and returns null.
            assertNull(ctx.getService(Runnable.class, false));
            AtomicInteger made = new AtomicInteger();
            // getOrCreate runs the factory once and returns the cached instance after that, so the
            // second factory is never used.
            StringBuilder a = ctx.getOrCreate(StringBuilder.class, () -> new StringBuilder("s" + made.incrementAndGet()));
            assertSame(a, ctx.getOrCreate(StringBuilder.class, () -> new StringBuilder("again")));
            assertEquals(1, made.get());
            try {
                // Looking up a service that was never registered, without the flag, throws.
                ctx.getService(Thread.class);
                fail();
            } catch (IllegalArgumentException expected) {
            }

            w = new J7FileWatcher(ctx, f, file -> events.add("changed " + file.getName()), 300, 0);
            // The pause lets the watcher start before the file changes.
            Thread.sleep(500);
            // Two quick writes must give exactly one change event, and no second event may follow
            // within 800 ms.
            Files.write(f.toPath(), "one".getBytes());
            Files.write(f.toPath(), "two".getBytes());
            assertEquals("changed watched.txt", events.poll(10, TimeUnit.SECONDS));
            assertNull(events.poll(800, TimeUnit.MILLISECONDS));
            w.dispose();
            // Once disposed, the watcher reports no further changes.
            Files.write(f.toPath(), "three".getBytes());
            assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            // Disposes the watcher again in finally; if the test failed before the watcher was
            // created, w is still null here.
            Dispose.dispose(w);
            ctx.dispose();
        }
    }

    @Test
    public void versionChecks() {
        // The version is loaded from the vtest package and prints as VTest-1.2_3.
        Version v = Version.getVersion("com.dorsavia.util.version.vtest");
        assertEquals("VTest-1.2_3", v.toString());
        assertSame(v.getClass(), Version.getVersion(v).getClass());
        // The required value in the vtest package is what check compares with the JavaGen version,
        // which the message shows as 16.99_0: 16 passes and 17 fails with an Error.
        com.dorsavia.util.version.vtest.Version.required = 16;
        v.check();
        com.dorsavia.util.version.vtest.Version.required = 17;
        try {
            v.check();
            fail();
        } catch (Error e) {
            assertEquals("VTest-1.2_3 requires JavaGen >= 17.0_0 (got JavaGen-16.99_0)", e.getMessage());
        }
        try {
            // A package that cannot be found, or has no version info, gives
            // IllegalArgumentException.
            Version.checkVersion(v, "com.dorsavia.nosuch", 1, 0, 0, false, true);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Package com.dorsavia.nosuch not found, or without version info", e.getMessage());
        }
        // compareTo orders by the three numbers: equal to 1.2.3, below 1.3.0 and above 0.9.9.
        assertTrue(v.compareTo(1, 2, 3) == 0 && v.compareTo(1, 3, 0) < 0 && v.compareTo(0, 9, 9) > 0);
    }

    @Test
    public void appContextCreationRetriedAfterFailure() throws Exception {
        DefaultAppContext ctx = new DefaultAppContext("retry");
        try {
            try {
                // A creator that throws is not cached, so the next getOrCreate calls its own
                // creator and succeeds.
                ctx.getOrCreate(StringBuilder.class, () -> { throw new IllegalStateException("not yet"); });
                fail();
            } catch (RuntimeException expected) {
            }
            assertEquals("ok", ctx.getOrCreate(StringBuilder.class, () -> new StringBuilder("ok")).toString());
        } finally {
            ctx.dispose();
        }
    }
}
