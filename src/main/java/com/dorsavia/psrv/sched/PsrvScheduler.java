/*
 * Connects scheduling to the server. It owns the process-to-host mapping and forwards its updates
 * to the server link and the agent manager. It also creates, updates or disposes a CronManager as
 * the active environment's scheduling settings change. launchSoaProcessMapping needs the server
 * link to be started. initCronManager subscribes to environment info events and server option
 * changes. cron stays null while scheduling is disabled.
 */
package com.dorsavia.psrv.sched;

import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.util.cfg.AbstractProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.psrv.repo.impl.CfgEnvSettings;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.soa.impl.ContextServerLink;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class PsrvScheduler implements Disposeable {

    private static final Log log = Logging.get(PsrvScheduler.class);

    /**
     * Only these properties and the grace-period nodes are copied into the config handed to
     * CronManager.
     */
    private static final List<AbstractProperty<?>> SCHEDULING_PROPS = Arrays.asList(
            S.EnvSettings.ENABLE_SCHEDULING,
            S.EnvSettings.DEFAULT_CALENDAR_ID,
            S.EnvSettings.DEFAULT_OPENING_DAYS,
            S.EnvSettings.DEFAULT_START_TIME,
            S.EnvSettings.DEFAULT_STOP_TIME,
            S.EnvSettings.DEFAULT_TIME_ZONE,
            S.EnvSettings.FAILURE_TIME_RANGE,
            S.EnvSettings.MAX_RANDOM_DELAY,
            S.EnvSettings.MIN_DELAY,
            S.EnvSettings.BATCH_START_DELAY);

    private final ProcessServer srv;
    private final EventQueue queue;

    private CronManager cron;

    public final ProcessMapping processMapping;

    public PsrvScheduler(ProcessServer srv, EventQueue queue) {
        this.srv = srv;
        this.queue = queue;
        processMapping = new ProcessMapping(srv);
    }

    public void launchSoaProcessMapping() {
        // The mapping subscribes first; each listener added below then gets the current snapshot
        // straight away.
        processMapping.init();

        ContextServerLink link = srv.getContext().getServerLink();
        // This check comes after init, so the mapping is already subscribed when it throws.
        if (link == null) {
            throw new IllegalStateException("server link not started.");
        }

        processMapping.addListener(link::setProcessHostMapping);
        processMapping.addListener(srv.getAgentManager()::setProcessToHostMapping);
    }

    public void initCronManager() {
        srv.envManager.events().subscribe(EnvInfo.class, e -> {
            switch (e.getType()) {
                case INSERT:
                case UPDATE:
                case SNAPSHOT:
                    // The raw cast assumes the event carries EnvInfo items; only the entry for the
                    // active environment is applied.
                    Collection<EnvInfo> elements = (Collection<EnvInfo>) (Collection) e.elements();
                    elements.stream()
                            .filter(i -> Objects.equals(i.getId(), srv.envManager.getActiveEnv()))
                            .findAny()
                            .ifPresent(envInfo -> settingsUpdated(new CfgEnvSettings(envInfo.getSettings(true))));
                    break;
                default:
                    // we don't care about DELETEs
            }
        });

        // A change to server options re-applies the mail notification flag to an existing
        // CronManager.
        srv.opt.subscribe(cfg -> {
            if (cron != null)
                cron.updateFailureNotification(srv.opt.isEnableMailNotifications(), srv);
        });
    }

    private void settingsUpdated(CfgEnvSettings settings) {
        boolean cronEnabled = cron != null;
        boolean schedulingEnabled = settings.isSchedulingEnabled();
        Config filtered = filterSchedulingProps(settings.asConfig());

        log.info("Updated settings with schedulingEnabled=" + schedulingEnabled + " settings=" + filtered);

        // Turning scheduling on creates a CronManager, and turning it off disposes it and clears
        // the field. While it stays on, the filtered settings are pushed, and all processes are
        // replayed as a SNAPSHOT when updateEnvSettings returns true. While it stays off, nothing
        // happens.
        if (schedulingEnabled != cronEnabled) {
            if (schedulingEnabled) {
                try {
                    cron = new CronManager(srv, queue, filtered);
                    cron.updateFailureNotification(srv.opt.isEnableMailNotifications(), srv);
                } catch (IOException e) {
                    // The checked IOException is wrapped so it can leave the event subscriber
                    // lambda.
                    throw new IllegalStateException("Unable to create CronManager", e);
                }

            } else {
                cron.dispose();
                cron = null;
            }

        } else if (cronEnabled) {
            if(cron.updateEnvSettings(filtered)) {
                //process change
                cron.processEvents(srv.getEnvironment().getProcesses(), ListEvent.Type.SNAPSHOT);
            }
        }
    }

    /**
     * Each listed property is copied as a string, then every grace-period node is added under its
     * schema name.
     */
    static Config filterSchedulingProps(Config cfg) {
        Config filtered = Configs.create();

        for (AbstractProperty<?> prop : SCHEDULING_PROPS) {
            String propName = prop.getName();
            filtered.set(propName, cfg.getString(propName));
        }

        cfg.getNodes(S.EnvSettings.SchedulingGracePeriod._SCHEMA)
           .forEach(node -> filtered.addNode(S.EnvSettings.SchedulingGracePeriod._SCHEMA.getName(), node));

        return filtered;
    }

    /**
     * Get the {@link CronManager} responsible for watching processes
     * activity. If scheduling is not enabled, null is returned.
     */
    public CronManager getCronManager() {
        return cron;
    }

    @Override
    public void dispose() {
        Dispose.dispose(cron);
        // Clearing the field makes getCronManager return null after disposal.
        cron = null;
    }
}
