/*
 * Logs the indicators of the instances registered with a monitored-instances manager, repeatedly,
 * on a shared timer. The constructor reads the periods and category filter from properties and
 * registers the CPU and memory monitors with the manager. Scheduling starts once, either right
 * away or on the first connection event. Each run logs one line and reschedules itself with the
 * next period, staying on the last one, until disposed or the manager is collected.
 */
package com.dorsavia.util.jmx;

import com.dorsavia.Warning;
import com.dorsavia.jmx.MonitoredInstancesManager;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Connectable2;
import com.dorsavia.net.ConnectionEvent;
import com.dorsavia.net.ConnectionListener;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Compare;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.HasProperties;
import com.dorsavia.util.ParseUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Periodically logs the indicators of the registered objects.
 * The log periods are specified by a property.
 * The logging is scheduled with a shared timer.
 */
public class IndicatorsLogger implements ConnectionListener, Runnable, Disposeable {

    private static final Log log = Logging.get(IndicatorsLogger.class);

    private final LLTimer timer;

    /**
     * Held weakly so this logger does not keep the manager alive; run disposes itself once the
     * manager is gone.
     */
    private final WeakReference<MonitoredInstancesManager> mim;

    /**
     * Makes init schedule the first task only once, however many connection events arrive.
     */
    private final AtomicBoolean init = new AtomicBoolean();

    private final IndicatorSet indicatorSet;
    private final long[] periods;
    private int cursor;
    private volatile boolean disposed;
    private volatile Task task;

    /**
     * Set on the first run, so instances registered with the manager after that are not logged.
     */
    private boolean instancesCollected;

    private IndicatorsLogger(final String name,
                             final HasProperties info,
                             final MonitoredInstancesManager mim,
                             final boolean init) {
        if (!Compare.equals(name, mim.getName())) {
            log.warn(new Warning(), "Different names between IndicatorsLogger %s and MIM %s", name, mim);
        }

        timer = SharedTimer.get(mim.getAppContext(), "Indicators", 500);

        this.mim = new WeakReference<>(mim);

        // Without the categories property the filter is null and every category is logged.
        this.indicatorSet = new IndicatorSet(name, IndicatorsPI.INDICATORS_LOG_CATEGORIES.isSet(info) ? IndicatorsPI.INDICATORS_LOG_CATEGORIES.getSplit(info) : null);
        try {
            String[] s = IndicatorsPI.INDICATORS_LOG_PERIOD.getSplit(info);
            periods = new long[s.length];
            for (int i = 0; i < s.length; i++) {
                periods[i] = ParseUtils.parseDuration(s[i]);
            }
            // An unparsable entry or an empty list both surface as the property's format error.
            if (periods.length == 0) {
                throw new IllegalArgumentException();
            }
        } catch (Exception ex) {
            throw IndicatorsPI.INDICATORS_LOG_PERIOD.formatError(info);
        }

        // CPU monitoring is left out on JVMs where its instance could not be created.
        if (CPUMonitor.INSTANCE != null) {
            mim.addMonitoredInstance("CPU", CPUMonitor.INSTANCE);
        }
        mim.addMonitoredInstance("Memory", MemoryMonitor.INSTANCE);

        if (init) {
            init();
        }
    }

    public IndicatorsLogger(final Connectable2 con, final MonitoredInstancesManager mim) {
        // Starts at once only if already connected; otherwise the listener added next starts it on
        // connection.
        this(con.getConnectableName(), con, mim, con.isConnected());
        con.addConnectionListener(this);
    }

    @Deprecated
    public IndicatorsLogger(final String name, final HasProperties info, final MonitoredInstancesManager mim) {
        this(name, info, mim, true);
    }

    public IndicatorsLogger(final HasProperties info, final MonitoredInstancesManager mim) {
        this(mim.getName(), info, mim, true);
    }

    @Override
    public void handleConnectionEvent(final ConnectionEvent e) {
        if (e.isConnection()) {
            init();
        }
    }

    private void init() {
        if (init.compareAndSet(false, true)) {
            task = timer.scheduleIn(this, periods[0]);
        }
    }

    @Override
    public void run() {

        // A task firing after dispose does nothing and is not rescheduled.
        if (disposed) {
            return;
        }

        if (!instancesCollected) {
            instancesCollected = true;

            final MonitoredInstancesManager manager = mim.get();
            if (manager == null) {
                Dispose.dispose(this);
                return;
            }

            manager.getMonitoredInstances().forEach((category, instances) -> {
                instances.forEach(ins -> indicatorSet.addInstance(category, ins));
            });
        }

        indicatorSet.log();

        // With the default 5s,1m,2m,5m the first log comes after 5 s, the next after 1 m, then 2
        // m, then every 5 m.
        cursor = Math.min(periods.length - 1, cursor + 1);
        task = timer.scheduleIn(this, periods[cursor]);
    }

    @Override
    public void dispose() {
        disposed = true;

        // Copied to a local so the null check and the cancel act on the same task.
        final Task task = this.task;
        if (task != null) {
            task.cancel();
        }
    }
}
