/*
 * Schedules repeated attempts to open a connection to one host through a port multiplexer on the
 * shared application timer. On each tick, the canInitiate supplier is checked first, then the
 * canReconnect flag. An attempt clears the flag, and only a failed attempt sets it back, so after
 * a successful initiate the timer keeps firing but does nothing until startWithDelay is called
 * again. The stop and dispose methods cancel the scheduled task.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.tcp.mplex.PortMultiplexer;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.appctx.AppContext;

import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Periodically attempts to initiate a connection to a host.
 */
public class PeriodicInitiator implements Disposeable {
    private static final Log log = Logging.get(PeriodicInitiator.class);

    private final LLTimer timer;
    private final BooleanSupplier canInitiate;

    private final String hostId;
    private final String hostAddress;
    private final int port;
    private final String listenService, serverService;
    private final PortMultiplexer pm;
    private final long period;
    /**
     * Starts true so the first tick makes an attempt. It is cleared by every attempt and set again
     * only on failure or restart.
     */
    private final AtomicBoolean canReconnect = new AtomicBoolean(true);
    private Task task;

    public PeriodicInitiator(
        AppContext ctx,
        PortMultiplexer pm,
        long periodMillis,
        BooleanSupplier canInitiate,
        String hostId,
        String hostAddress,
        int port,
        String listenService,
        String serverService) {

        this.pm = pm; this.period = periodMillis;
        this.timer = SharedTimer.getDefault(ctx);
        this.canInitiate = canInitiate;
        this.hostId = hostId;
        this.hostAddress = hostAddress;
        this.port = port;
        this.listenService = listenService;
        this.serverService = serverService;
    }

    /**
     * The first run is at wall-clock now plus delay, e.g. delay 2000 runs 2 s from now and then
     * every period ms. Any earlier task is disposed first, so at most one schedule per instance is
     * active.
     */
    public void startWithDelay(long delay) {
        this.canReconnect.set(true);
        Dispose.dispose(task);
        this.task = timer.schedulePeriodic(this::initiate, System.currentTimeMillis() + delay, period);
    }

    public void stop() {
        Dispose.dispose(task);
        task = null;
    }

    /** Execute attempt to initiate the connection */
    private void initiate() {
        // Checked before the flag, so a tick refused here does not use up the permission to
        // reconnect.
        if (!canInitiate.getAsBoolean()) return;

        // We only send a new request if the last attempt has failed
        if (!canReconnect.compareAndSet(true, false)) return;

        if (log.isDebugEnabled()) {log.debug("Initiate connection to host %s", hostId);}

        try {
            pm.initiate(hostAddress, port, listenService, serverService);
        } catch (Exception e) {
            Throwable t = ExceptionUtils.getOriginalCause(e);

            // The cause is unwrapped first. A refused connection is logged only at debug level,
            // while other failures are logged as errors; both re-enable the next attempt.
            if (t instanceof ConnectException) {
                if (log.isDebugEnabled()) {log.debug("Could not connect to host " + this.hostId);}
            } else {
                log.error(e);
            }
            canReconnect.set(true);
        }
    }

    @Override
    public void dispose() throws Exception {
        stop();
    }
}
