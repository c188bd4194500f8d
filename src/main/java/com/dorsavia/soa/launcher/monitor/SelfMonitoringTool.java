/*
 * Once the context is authenticated, obtains a publisher for the process's clientProcess resource
 * from the push monitoring service. Then, on a shared periodic timer, it collects each no-argument
 * ManagedAttribute method of the CPU and memory monitors and of the monitored instances into one
 * map and publishes it. Keys are category.attribute names filtered by the include and exclude
 * patterns.
 */
package com.dorsavia.soa.launcher.monitor;

import com.dorsavia.jmx.ManagedAttribute;
import com.dorsavia.jmx.MonitoringService;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.mon.Publisher;
import com.dorsavia.soa.mon.PushMonitoringService;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.jmx.CPUMonitor;
import com.dorsavia.util.jmx.MemoryMonitor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Periodically publishes the process's monitored indicators ("category.attribute") on the
 * "clientProcess" resource of the process, through the Push Monitoring Service.
 */
public class SelfMonitoringTool implements Runnable {
    private static final Log log = Logging.get(SelfMonitoringTool.class);
    private final SOAContext ctx;
    private final Pattern include;
    private final Pattern exclude;
    /**
     * Written in the promise callback and read on the timer; the task is scheduled only after it
     * is set.
     */
    private volatile Publisher publisher;

    private SelfMonitoringTool(SOAContext ctx, Pattern include, Pattern exclude) {
        this.ctx = ctx;
        this.include = include;
        this.exclude = exclude;
    }

    public static void startMonitoring(SOAContext ctx, long periodMs, Pattern include, Pattern exclude) {
        SelfMonitoringTool tool = new SelfMonitoringTool(ctx, include, exclude);
        ctx.whenAuthenticated()
                .thenCompose(__ -> ctx.queryService(PushMonitoringService.class))
                .thenCompose(s -> s.getPublisher("clientProcess", ctx.getProcessId()))
                .then(p -> {
                    tool.publisher = p;
                    Task task = SharedTimer.getDefault(ctx.getAppContext()).schedulePeriodic(tool, periodMs);
                    // Disposing the context cancels the periodic task.
                    ctx.addDisposeable(task::cancel);
                })
                .fail(t -> log.error(t, "Self monitoring not started: %s", t));
    }

    @Override
    public void run() {
        Map<String, Object> data = new HashMap<>();
        // CPU attributes are skipped when no CPU monitor instance exists.
        if (CPUMonitor.INSTANCE != null) collect(data, "CPU", CPUMonitor.INSTANCE);
        collect(data, "Memory", MemoryMonitor.INSTANCE);
        MonitoringService.get(ctx.getAppContext()).getMIMs()
                .forEach(m -> m.getMonitoredInstances().forEach((cat, set) -> set.forEach(o -> collect(data, cat, o))));
        // Nothing is published when no attribute was collected, for instance when all were
        // filtered out.
        if (!data.isEmpty()) publisher.publish(data);
    }

    private void collect(Map<String, Object> data, String cat, Object obj) {
        for (Method m : obj.getClass().getMethods()) {
            ManagedAttribute att = m.getAnnotation(ManagedAttribute.class);
            if (att == null || m.getParameterCount() != 0) continue;
            // Strips a leading get or is, so a method getHeapUsed in category Memory gives the key
            // Memory.HeapUsed.
            String key = cat + "." + m.getName().replaceFirst("^(get|is)", "");
            // Include, when set, must match the whole key; exclude applies only when its pattern
            // is non-empty.
            if (include != null && !include.matcher(key).matches() || exclude.pattern().length() > 0 && exclude.matcher(key).matches()) continue;
            try {
                // A method that throws is logged and skipped; the other attributes are still
                // collected.
                data.put(key, m.invoke(obj));
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }
}
