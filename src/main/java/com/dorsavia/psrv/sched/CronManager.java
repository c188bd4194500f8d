/*
 * Drives process start and stop scheduling for one environment by turning repository process
 * definitions into SchedulingConfig entries and feeding them to a CronEngine. Host status, process
 * status, process mapping and container monitoring events are fed to the same engine. Every
 * listener callback defers its engine and compliance work to the event queue and stamps it with
 * the time read there. The engine acts back through the SideEffects methods here, which arm or
 * cancel one timer task per process and start or stop processes through the agent manager. Manual
 * stop instants live in a persistent map and are handed to the engine as its manual-stop lookup.
 * dispose releases the timer and every subscription collected in the constructor.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.fmk2.util.cfg.AbstractProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.fmk2.util.evt.ListEventImpl;
import com.dorsavia.fmk2.util.evt.ListEventSubscription;
import com.dorsavia.io.PersistentMap;
import com.dorsavia.io.Serialization;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.agent.AgentStatus;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.ScheduleInfo;
import com.dorsavia.psrv.repo.SchedulingType;
import com.dorsavia.psrv.repo.WorkCalendar;
import com.dorsavia.psrv.repo.impl.CfgEnvSettings;
import com.dorsavia.psrv.repo.impl.DefaultScheduleInfo;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.psrv.ws.EventServer;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.mon.MonitoringEvent;
import com.dorsavia.soa.mon.MonitoringListener;
import com.dorsavia.soa.mon.PushMonitoringService;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.timer.ll.TimerBuilder;
import com.dorsavia.util.Compare;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.SharedTimeProvider;
import com.dorsavia.util.TimeProvider;
import com.dorsavia.util.appctx.AppContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Serves as the SideEffects target of the CronEngine it builds, so engine decisions come back here
 * to touch timers and agents.
 */
public class CronManager implements Disposeable, SideEffects {

    private static final Log log = Logging.get(CronManager.class);
    
    private final EventServer eventServer;
    private final BusAgentManager agentManager;
    private final LLTimer timer;
    /**
     * Holds at most one pending timer event per process id; rescheduling replaces and cancels the
     * old entry, and cancelTask removes it.
     */
    private final Map<String, ProcessEvent> tasks = new HashMap<>();
    private final TimeProvider timeProvider;
    private final CronEngine engine;
    private final EventQueue queue;
    private final Environment env;
    private final ProcessMapping processMapping;
    private final List<Disposeable> disposeables = new ArrayList<>();
    private final ScheduleComplianceManager stateCompliance;

    /**
     * Null means crash mails are off; it is replaced or cleared only by updateFailureNotification.
     */
    private FailureNotification failureNotification;
    /**
     * Replaced wholesale by updateEnvSettings; the delay supplier and getSchedulingConfig read the
     * current value on each call, but the failure time range and batch start delay are copied into
     * the engine once at construction.
     */
    private CfgEnvSettings envSettings;
    /**
     * Keys are "environment/processId" and values are Instant.toString text of the last manual
     * stop.
     */
    private final PersistentMap<String, String> manualStopTimestamps;
    private final CronHook cronHook;

    public CronManager(ProcessServer srv, EventQueue queue, Config envSettingsCfg) throws IOException {
        AppContext appContext = srv.getContext().getAppContext();
        this.timeProvider = SharedTimeProvider.get(appContext);
        this.timer = new TimerBuilder().name("process_sched").precision(100).provider(timeProvider).get();
        this.env = srv.getEnvironment();
        this.eventServer = srv.getEventServer();
        this.agentManager = srv.getAgentManager();
        this.processMapping = srv.getProcessMapping();
        this.envSettings = new CfgEnvSettings(envSettingsCfg);
        this.queue = queue;

        // Built before the engine so that getManualStop, which reads this map, can be handed to
        // it.
        manualStopTimestamps = createPersistence(srv);

        // A CronHook already registered in the application context takes precedence; otherwise
        // starts go straight to the agent manager.
        cronHook = appContext.getOrCreate(CronHook.class, () -> this.agentManager::startProcess);

        long minDelay = S.EnvSettings.MIN_DELAY.get(envSettingsCfg);
        if (minDelay < 2000) {
            log.warn("Configuration " + S.EnvSettings.MIN_DELAY + "=" + minDelay + "ms is too low. This can lead to task scheduled in the past.");
        }

        // The delay supplier reads envSettings lazily, so later settings updates change the random
        // delays but not the other values passed here.
        this.engine = new CronEngine(
                srv,
                this,
                Duration.ofMillis(envSettings.getFailureTimeRange()),
                getDelaySupplier(),
                S.EnvSettings.BATCH_START_DELAY.get(envSettings.asConfig()));
        engine.setManualStop(this::getManualStop);

        this.stateCompliance = new ScheduleComplianceManager(
                eventServer,
                envSettingsCfg,
                timer,
                engine,
                timeProvider,
                env,
                srv.getContext());

        // Each subscription is kept in disposeables so dispose can cancel it; the persistent map
        // is added last so it is closed with them.
        ListEventSubscription<com.dorsavia.psrv.repo.Process> sub = env.subscribe(com.dorsavia.psrv.repo.Process.class, this::processEvents);
        disposeables.add((Disposeable)sub::cancel);
        disposeables.add(processMapping.addListener(this::processMappingChanged));
        disposeables.add(agentManager.subscribeProcessStatus(this::processStatusChanged));
        disposeables.add(agentManager.subscribeHostStatus(this::hostStatusChanged));
        disposeables.add(subscribeStartMonitor(srv.getContext(), this::updateProcessReady));
        disposeables.add(agentManager.subscribeProcessStatus(this::failureMailNotification));
        disposeables.add(manualStopTimestamps);
    }

    @NotNull
    private PersistentMap<String, String> createPersistence(ProcessServer srv) throws IOException {
        PersistentMap<String, String> map = initPersistence(srv.opt.getHome().toPath());
        map.forEach((processId, instant) -> log.info("Restore manualStop for [%s] => [%s]", processId, instant));
        return map;
    }

    /**
     * If opening fails and the file exists, the file is renamed to e.g.
     * scheduler-<millis>.ffs.backup and an empty map is opened in its place; if it does not exist,
     * or the second open also fails, the IOException propagates.
     */
    static PersistentMap<String, String> initPersistence(Path baseDir) throws IOException {
        Path ffs = baseDir.resolve("scheduler.ffs");
        PersistentMap<String, String> map;
        try {
            map =  new PersistentMap<>(ffs.toFile(), Serialization.STRING_SERIALIZER);
        } catch (IOException e) {
            if (!Files.exists(ffs)) {
                throw e;
            } else {
                log.warn("Error while reading " + ffs, e);
                Path backup = ffs.resolveSibling("scheduler-" + System.currentTimeMillis() + ".ffs.backup");
                log.info("Saving backup to " + backup);
                Files.move(ffs, backup);
                map =  new PersistentMap<>(ffs.toFile(), Serialization.STRING_SERIALIZER);
            }
        }
        return map;
    }

    /**
     * Returns Instant.MIN when nothing is recorded or the stored text fails to parse, so the
     * engine sees a time earlier than any real stop.
     */
    private Instant getManualStop(String processId) {
        String instant = manualStopTimestamps.get(getProcessKey(processId));
        if (instant != null) {
            try {
                return Instant.parse(instant);
            } catch (Exception e) {
                log.warn("Error while restoring manual stop for processId=" + processId + " instant=" + instant, e);
            }
        }
        return Instant.MIN;
    }

    /**
     * Overwrites any earlier stop for the same process with the time provider's current time.
     */
    public void registerManualStop(String processId) {
        manualStopTimestamps.put(getProcessKey(processId), currentTime().toString());
    }

    /**
     * For environment "prod" and process "p1" the key is "prod/p1", which keeps entries of
     * different environments apart in the shared file.
     */
    private String getProcessKey(String processId) {
        return env.getName() + "/" + processId;
    }

    /**
     * Covers every process id present in the current mapping snapshot, not only scheduled ones.
     */
    public void registerManualStopAll() {
        for (String processId : processMapping.getSnapshot().keySet()) {
            registerManualStop(processId);
        }
    }

    /**
     * The returned Disposeable cancels the monitoring subscription once the service query has
     * produced it.
     */
    private Disposeable subscribeStartMonitor(SOAContext ctx, MonitoringListener monitoringListener) {
        Promise<Subscription> subscriptionPromise = ctx
                .queryService(PushMonitoringService.class)
                .thenCompose(svc -> svc.subscribeAll(
                        "container",
                        monitoringListener));
        return () -> subscriptionPromise.then(Subscription::cancel);
    }

    @Override
    public void rescheduleProcess(String processId, Instant nextEvent) {
        Duration between = Duration.between(currentTime(), nextEvent);
        if (between.isNegative()) {
            return;
        }
        ProcessEvent event = tasks.compute(processId, (key, existing) -> {
            if (existing != null) {
                // The old timer task is cancelled before its entry is replaced, so the process is
                // not woken twice.
                existing.cancel();
            }
            return new ProcessEvent(key);
        });
        event.setTask(timer.scheduleIn(event, between.toMillis()));

    }

    private Instant currentTime() {
        long now = timeProvider.currentTimeMillis();
        return Instant.ofEpochMilli(now);
    }

    @Override
    public void cancelTask(String processId) {
        // Returning null removes the entry after cancelling it; an unknown id does nothing.
        tasks.computeIfPresent(processId, (__,t) -> {
            t.cancel();
            return null;
        });
    }

    @Override
    public void setProcessState(String processId, boolean state) {
        log.info("Applying state %s to process %s", state ? "up" : "down", processId);
        String hostId = agentManager.getHostFromProcess(processId, state);
        if (hostId == null) {
            log.error("No agent for processId %s", processId);
            return;
        }
        ProcessStatus status = eventServer.getProcessStatus(processId);
        // A missing status counts as not running and on the wrong host, so a start or stop is
        // always attempted in that case.
        boolean currentState = status != null && status.status.isRunning();
        boolean rightHost = status != null && Objects.equals(status.hostId, hostId);
        // Ignore command if the state is already ok
        if (state == currentState && rightHost) {
            log.info("Nothing to do for process %s", processId);
            return;
        }
        try {
            if (state) {
                cronHook.startProcess(processId);
            }
            else {
                agentManager.stopProcess(processId);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed so that one process cannot break the queue task
            // that applied this state.
            log.error(e, "Error while changing state of process %s", processId);
        }
    }

    public Instant getProcessScheduledDownTime(String processId) {
        return engine.getProcessScheduledDownTime(currentTime(), processId);
    }

    private void processEvents(ListEvent<com.dorsavia.psrv.repo.Process> event) {
        processEvents(event.elements(), event.getType());
    }

    /**
     * Filtering and mapping run on the caller's thread; only processes whose type is included in
     * scheduling reach the engine, which is updated on the queue.
     */
    void processEvents(Collection<com.dorsavia.psrv.repo.Process> processes, ListEvent.Type eventType) {
        List<SchedulingConfig> elems = processes.stream()
                .filter(p -> p.getType().isIncludedInScheduling())
                .map(this::getSchedulingConfig)
                .collect(Collectors.toList());

        queue.invokeLater(() -> {
            Instant now = currentTime();
            engine.processEvents(now, new ListEventImpl<>(null, SchedulingConfig.class, eventType, elems));
            for (SchedulingConfig sc : elems) {
                ProcessState ps = engine.getProcessState(sc.processId);
                ProcessStatus s = ps.lastState;
                // A process counts as scheduled exactly when its config carries a non-null
                // ScheduleInfo.
                stateCompliance.setIsScheduled(s.processId, sc.scheduleInfo != null);
                stateCompliance.updateStatus(s.processId, now);
            }
        });
    }

    /**
     * Defaults come from the environment settings current at this call; dependencies are set only
     * when the list is non-empty.
     */
    protected SchedulingConfig getSchedulingConfig(com.dorsavia.psrv.repo.Process p) {
        ScheduleInfo defaultScheduleInfo = envSettings.getScheduleInfo(env.getCalendarMgr());
        SchedulingConfig schedConfig = new SchedulingConfig(
                p.getId(),
                getProcessScheduleInfo(p, defaultScheduleInfo, p.getCalendar(env)),
                p.getMaxRetries(),
                p.getType().isTask(),
                env.isProcessEnabled(p));
        Collection<String> dependencyIds = S.Process.PROCESS_DEPENDENCIES.getList(p.asConfig());
        if (!dependencyIds.isEmpty()) {
            schedConfig.setDependencies(dependencyIds);
        }
        // Tasks are always forced to zero retries whatever the process declares.
        if (p.getType().isTask() && p.getMaxRetries() != 0) {
            log.warn("Process %s/%s: maxRetries=%d not supported for tasks, forcing it to 0", p.getName(), p.getId(), p.getMaxRetries());
            schedConfig.maxRetries = 0;
        }
        return schedConfig;
    }

    /**
     * Returns null when scheduling is disabled or when a task has no start time. Otherwise each
     * process property overrides the environment default field by field, so a process with
     * START_TIME 08:00 and no STOP_TIME gets 08:00 and the environment's stop time.
     */
    public static ScheduleInfo getProcessScheduleInfo(com.dorsavia.psrv.repo.Process p, ScheduleInfo env, WorkCalendar calendar) {
        SchedulingType schedulingType = p.getSchedulingType();
        if (p.getType().isTask() && schedulingType.isEnabled() && p.getStartTime() == null) {
            log.warn("Process %s/%s: disabling scheduling because startTime is mandatory for tasks", p.getName(), p.getId());
            return null;
        }
        if (!schedulingType.isEnabled()) return null;
        Config cfg = p.asConfig();
        LocalTime startTime = getConfig(S.Process.START_TIME, cfg).orElse(env.getStartTime());
        LocalTime stopTime = getConfig(S.Process.STOP_TIME, cfg).orElse(env.getStopTime());
        ZoneId zoneId = getConfig(S.Process.TIME_ZONE, cfg).map(TimeZone::toZoneId).orElse(env.getZoneId());
        Set<DayOfWeek> openDays = getConfig(S.Process.OPENING_DAYS, cfg).map(ScheduleInfo::parseDays).orElse(env.getOpenDays());

        if (p.getType().isTask()) {
            // Tasks get LocalTime.MAX as stop time, so they have no stop within the day.
            stopTime = LocalTime.MAX;
        }
        return new DefaultScheduleInfo(startTime, stopTime, openDays, zoneId, calendar);
    }

    /**
     * Empty when the property is not set on this config, which lets the caller fall back to the
     * environment value.
     */
    private static <T> Optional<T> getConfig(AbstractProperty<T> prop, Config cfg) {
        if (prop.isSet(cfg)) {
            return Optional.of(prop.get(cfg));
        }
        return Optional.empty();
    }

    /**
     * After the engine update, compliance is refreshed for every process the engine knows, since a
     * host change can affect any of them.
     */
    public void hostStatusChanged(Host hostInfo, AgentStatus status) {
        queue.invokeLater(() -> {
            Instant now = currentTime();
            engine.hostStatusChanged(now, hostInfo.getId(), status.status);
            // Refresh compliance status of all known processes
            engine.getAllProcessStates()
                  .forEach(state -> stateCompliance.updateStatus(state.lastState.processId, now));
        });
    }

    public void processStatusChanged(ProcessStatus ps) {
        queue.invokeLater(() -> {
            Instant now = currentTime();
            engine.processStatusChanged(now, ps);
            stateCompliance.updateStatus(ps.processId, now);
            // A backup process's compliance depends on its main process, so it is refreshed as
            // well.
            refreshBackupProcess(ps.processId, now);
        });
    }

    /**
     * Only one process whose main id matches is refreshed, because findAny stops at the first
     * match.
     */
    public void refreshBackupProcess(String processId, Instant now) {
        env.streamProcesses()
           .filter(p -> Compare.equals(processId, p.getMainId()))
           .findAny()
           .ifPresent(p -> stateCompliance.updateStatus(p.getId(), now));
    }

    private void processMappingChanged(Map<String, String> mapping) {
        queue.invokeLater(() -> engine.processMappingChanged(currentTime(), mapping));
    }

    private void failureMailNotification(ProcessStatus ps) {
        // The field is read once before queuing, so disabling notifications afterwards does not
        // stop an event already accepted.
        FailureNotification notif = failureNotification;
        if (ps.status.hasError() && notif != null) {
            queue.invokeLater(() -> {
                com.dorsavia.psrv.repo.Process process = env.getProcess(ps.processId);
                // Processes not under scheduling are skipped, so crash mails cover only
                // cron-controlled processes.
                if (!process.getSchedulingType().isEnabled()) {
                    // This process is not under cron control
                    return;
                }
                ActivityManager act = agentManager.srv.notif.start("Process %s stopped with status: %s", ps.processId, ps.status);
                // Records the activity as rejected before the mail is sent.
                act.reject("");
                notif.sendCrashMail(ps, process);
            });
        }
    }

    private void updateProcessReady(MonitoringEvent event) {
        String processId = event.getId();
        Map<String, Object> data = event.getData();
        // Only events whose data maps successfulInit to Boolean.TRUE count; the event id is taken
        // as the process id.
        if (data == null || !Objects.equals(Boolean.TRUE, data.get("successfulInit"))) return;
        queue.invokeLater(() -> {
            Instant now = currentTime();
            engine.processDependencyReady(now, processId);
            stateCompliance.updateStatus(processId, now);
            refreshBackupProcess(processId, now);
        });
    }

    /**
     * Returns true only when the new config differs by equals; only the compliance grace settings
     * are pushed on, the engine keeps its construction-time values.
     */
    public boolean updateEnvSettings(Config newSettings) {
        if (!newSettings.equals(envSettings.asConfig())) {
            envSettings = new CfgEnvSettings(newSettings);
            stateCompliance.updateScheduleComplianceGraceConfig(newSettings);
            return true;
        }
        return false;
    }

    public void updateFailureNotification(boolean toBeEnabled, ProcessServer srv) {
        boolean enabled = failureNotification != null;
        // Acts only on a change of state; if building the notifier throws, notifications stay
        // disabled.
        if (enabled != toBeEnabled) {
            if (toBeEnabled) {
                try {
                    failureNotification = new FailureNotification(srv, agentManager);
                } catch (IOException e) {
                    log.error(e, "Error while enabling mail notification");
                }
            } else {
                failureNotification = null;
            }
        }
    }

    @Override
    public void dispose() {
        // Disposes the timer together with every collected subscription and the persistent map.
        Dispose.dispose(timer, disposeables);
    }

    /**
     * Timer callback for one process; it keeps its Task so a later reschedule or cancel can stop
     * it.
     */
    private class ProcessEvent implements Runnable {
        public final String processId;
        private Task task;

        ProcessEvent(String processId) {
            this.processId = processId;
        }

        public void setTask(Task task) {
            this.task = task;
        }

        public void cancel() {
            if (task == null) {
                // Cancelling before setTask has run is rejected rather than silently ignored.
                throw new IllegalStateException("No task assigned.");
            }
            task.cancel();
        }

        @Override
        public void run() {
            // Taken on the timer thread so the debug log shows how long the wake-up waited in the
            // queue.
            Instant enqueue = currentTime();
            queue.invokeLater(() -> {
                Instant now = currentTime();
                if (log.isDebugEnabled()) {
                    log.debug("Timer wake %s: enqueue %s => dequeue %s (%s)",
                            processId,
                            ZonedDateTime.ofInstant(enqueue, ZoneId.systemDefault()),
                            ZonedDateTime.ofInstant(now, ZoneId.systemDefault()),
                            Duration.between(enqueue, now));
                }
                // The engine is driven on the queue like every other event, never from the timer
                // thread.
                engine.wakeUp(now, processId);
                stateCompliance.updateStatus(processId, now);
            });
        }
    }

    public void sync() {
        queue.sync();
    }

    /**
     * Builds a collector that, for a container id, returns the non-null schedule infos of its
     * module instances, passing the flags true and false unchanged.
     */
    private static ModuleScheduleCollector fromEnv(Environment environment) {
        return containerId -> {
            List<ScheduleInfo> ret = new ArrayList<>();
            for (ModuleInstance moduleInstance : environment.getModuleInstances(
                    containerId,
                    true,
                    false)) {
                ScheduleInfo scheduleInfo = moduleInstance.getVersionedModule().getScheduleInfo();
                if (scheduleInfo != null) {
                    ret.add(scheduleInfo);
                }
            }
            return ret;
        };
    }

    /**
     * Each call returns MIN_DELAY plus a random value in [0, MAX_RANDOM_DELAY); with max 3000 and
     * min 2000 the result lies between 2000 and 4999 ms. Random.nextInt requires a positive bound,
     * so MAX_RANDOM_DELAY must be above zero.
     */
    private LongSupplier getDelaySupplier() {
        Random random = new Random();
        return () -> {
            Config cfg = envSettings.asConfig();
            long maxDelay = S.EnvSettings.MAX_RANDOM_DELAY.get(cfg);
            long minDelay = S.EnvSettings.MIN_DELAY.get(cfg);
            return (random.nextInt((int) maxDelay)) + minDelay;
        };
    }

    /**
     * Runs the runnable on the scheduler timer after a 1 ms delay rather than on the event queue.
     */
    public void timerInvoke(Runnable runnable) {
        this.timer.scheduleIn(runnable, 1);
    }
}
