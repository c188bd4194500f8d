/*
 * Builds the monitoring rule set for the server: each Config row becomes a MonitoredEntry, invalid
 * rows are logged and dropped, and built-in defaults fill in for any rule not already present.
 * Callers then ask which rules and which acknowledgements apply to one process indicator or one
 * sub connection indicator, matched by item path and indicator name. Acknowledged entries come
 * from the caller and are only filtered here, never validated or merged with defaults.
 */
package com.dorsavia.psrv.mon;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.mon.ExtendedStatus.ExtStatus;
import com.dorsavia.psrv.repo.impl.S;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static com.dorsavia.util.Python.or;
import static java.lang.String.join;
import static java.util.Collections.emptyList;
import static java.util.Collections.unmodifiableList;
import static java.util.stream.Collectors.toList;

public class MonitorConfig {

    private static final Log log = Logging.get(MonitorConfig.class);

    /**
     * Holds the valid configured entries followed by the defaults not already present;
     * initConfigEntries replaces the whole list.
     */
    public List<MonitoredEntry> monitoredEntries;
    /**
     * Keeps the caller's list reference, so later changes by the caller show up in
     * getApplicableAckedEntries.
     */
    public List<AckedEntry> ackedEntries;

    /**
     * Each entry reads as item, target indicator, value, result; for example there are two
     * percentMaxHeap rows for all processes, 70 with WARN and 90 with ERROR.
     */
    private static final List<MonitoredEntry> defaultConfig = Arrays.asList(
            new MonitoredEntryImpl(MonitorKeywords.ALL_PROCESSES, MonitorIndicatorTypes.SCHEDULE_COMPLIANCE, "KO",
                    String.valueOf(ExtStatus.ERROR)),
            new MonitoredEntryImpl(MonitorKeywords.ALL_PROCESSES, MonitorIndicatorTypes.UPTIME, "23h",
                    String.valueOf(ExtStatus.ERROR)),
            new MonitoredEntryImpl(MonitorKeywords.ALL_PROCESSES, MonitorIndicatorTypes.PERCENT_MAX_HEAP, "70",
                    String.valueOf(ExtStatus.WARN)),
            new MonitoredEntryImpl(MonitorKeywords.ALL_PROCESSES, MonitorIndicatorTypes.PERCENT_MAX_HEAP, "90",
                    String.valueOf(ExtStatus.ERROR)),
            new MonitoredEntryImpl(MonitorKeywords.ALL_SUB_CONNECTIONS, MonitorIndicatorTypes.SUB_CONNECTION_HAS_ERROR,
                    "true", String.valueOf(ExtStatus.ERROR)),
            new MonitoredEntryImpl(MonitorKeywords.ALL_SUB_CONNECTIONS, MonitorIndicatorTypes.SUB_CONNECTION_STATUS,
                    "disconnected", String.valueOf(ExtStatus.ERROR)),
            new MonitoredEntryImpl(MonitorKeywords.PSRV_FAILOVER, MonitorIndicatorTypes.FAILOVER_MAIN, "backup",
                    String.valueOf(ExtStatus.WARN)),
            new MonitoredEntryImpl(MonitorKeywords.PSRV_FAILOVER, MonitorIndicatorTypes.FAILOVER_CONNECTION, "false",
                    String.valueOf(ExtStatus.ERROR)),
            new MonitoredEntryImpl(MonitorKeywords.PSRV_FAILOVER, MonitorIndicatorTypes.FAILOVER_TAKEN_OVER, "true",
                    String.valueOf(ExtStatus.ERROR)),
            new MonitoredEntryImpl(MonitorKeywords.PSRV_FAILOVER, MonitorIndicatorTypes.FAILOVER_CONFLICT, "true",
                    String.valueOf(ExtStatus.ERROR))
    );

    /**
     * Starts with an empty, modifiable acknowledgement list.
     */
    public MonitorConfig(List<Config> monConfigContent) {
        this(monConfigContent, new ArrayList<>());
    }

    public MonitorConfig(List<Config> monConfigContent, List<AckedEntry> ackedEntries) {
        // Reads item, target indicator, value and result from each Config row, in that constructor
        // order, without checking them; validation happens in initConfigEntries.
        List<MonitoredEntry> envMonitoredEntries = monConfigContent.stream()
                .map(c -> new MonitoredEntryImpl(
                        S.EnvSettings.Configuration.ITEM.getString(c),
                        S.EnvSettings.Configuration.TARGET_INDICATOR.getString(c),
                        S.EnvSettings.Configuration.VALUE.getString(c),
                        S.EnvSettings.Configuration.RESULT.getString(c)
                ))
                .collect(toList());
        this.ackedEntries = ackedEntries;
        this.initConfigEntries(envMonitoredEntries);
    }

    private void initConfigEntries(List<MonitoredEntry> envMonitoredEntries) {
            //check if config is ok , skip config entry and log it if not
        List<MonitoredEntry> monitoredEntries = new ArrayList<>();
        for (MonitoredEntry envMonitoredEntry : envMonitoredEntries) {
            // Invalid rows are skipped rather than failing construction, so a bad row only shows
            // up in the info log.
            if (envMonitoredEntry.isValidEntry()) {
                monitoredEntries.add(envMonitoredEntry);
            } else {
                log.info("Invalid monitoring configuration : "+envMonitoredEntry.logMonitoringConfiguration());
            }
        }
        // Only the configured rows are listed here; defaults are logged below as they are added,
        // prefixed with ((default)).
        log.info("Applied monitoring configuration :");
        for (MonitoredEntry monitoredEntry : monitoredEntries) {
            log.info(monitoredEntry.logMonitoringConfiguration());
        }
        //add default configuration if not overridden
        for (MonitoredEntry defaultEntry : defaultConfig) {
            // contains relies on MonitoredEntry equality, so whether a configured row displaces a
            // default depends on how equals compares entries; added defaults always follow
            // configured rows, in defaultConfig order.
            if (!monitoredEntries.contains(defaultEntry)) {
                monitoredEntries.add(defaultEntry);
                log.info("((default))" + defaultEntry.logMonitoringConfiguration());
            }
        }
        this.monitoredEntries = monitoredEntries;
    }

    public List<MonitoredEntry> getMonitoredEntries() {
        // Uses or with an empty list as the alternative to monitoredEntries, which the
        // constructors always set but which is a public field.
        return or(monitoredEntries, emptyList());
    }

    public static List<MonitoredEntry> getDefaultConfig() {
        // Wraps the fixed-size Arrays.asList in a read-only view so callers cannot replace default
        // entries with set.
        return unmodifiableList(defaultConfig);
    }

    /**
     * For packageId pkg, processName proc and subConnectionName sc, items root.subConnections,
     * pkg.subConnections, pkg.proc.subConnections and pkg.proc.subConnections.sc match ignoring
     * case; with a null subConnectionName, items root and pkg.proc match ignoring case and pkg
     * matches only exactly. An entry with a null target indicator applies to every indicator;
     * otherwise the names must be equal, case included.
     */
    public List<MonitoredEntry> getApplicableEntries(String packageId, String processName, String subConnectionName, String indicator) {
        Predicate<MonitoredEntry> matchItemName;
        if(subConnectionName!=null) { //process sub connection status indicator
            matchItemName = me1 ->
                            MonitorKeywords.ALL_SUB_CONNECTIONS.equalsIgnoreCase(me1.getItem()) || //all processes sub connections status indicator
                            join(".", packageId,MonitorKeywords.PROCESS_SUB_CONNECTIONS).equalsIgnoreCase(me1.getItem()) || //package sub connections status indicator
                            join(".", packageId, processName,MonitorKeywords.PROCESS_SUB_CONNECTIONS).equalsIgnoreCase(me1.getItem()) || //process name sub connections status indicator
                            join(".", packageId, processName,MonitorKeywords.PROCESS_SUB_CONNECTIONS, subConnectionName).equalsIgnoreCase(me1.getItem()); //single sub connection status indicator
        } else { //process indicator
            matchItemName = me1 -> MonitorKeywords.ALL_PROCESSES.equalsIgnoreCase(me1.getItem()) || //all processes indicator
                                    join(".", packageId, processName).equalsIgnoreCase(me1.getItem()) || //process indicator
                                    packageId.equals(me1.getItem()); //package indicator
        }
        Predicate<MonitoredEntry> matchIndicator =
                me2 -> me2.getTargetIndicator() == null || me2.getTargetIndicator().equals(indicator);
        // The result keeps configuration order, so configured rows come before defaults.
        return getMonitoredEntries().stream().
                filter(matchItemName).
                filter(matchIndicator).
                collect(toList());
    }

    /**
     * Uses the same item and indicator matching as getApplicableEntries, applied to the
     * acknowledged entries instead.
     */
    public List<AckedEntry> getApplicableAckedEntries(String packageId, String processName, String subConnectionName, String indicator) {
        Predicate<AckedEntry> matchItemName;
        if(subConnectionName!=null) { //process sub connection status indicator
            matchItemName = me1 ->
                            MonitorKeywords.ALL_SUB_CONNECTIONS.equalsIgnoreCase(me1.getItem()) || //all processes sub connections status indicator
                            join(".", packageId,MonitorKeywords.PROCESS_SUB_CONNECTIONS).equalsIgnoreCase(me1.getItem()) || //package sub connections status indicator
                            join(".", packageId, processName,MonitorKeywords.PROCESS_SUB_CONNECTIONS).equalsIgnoreCase(me1.getItem()) || //process name sub connections status indicator
                            join(".", packageId, processName,MonitorKeywords.PROCESS_SUB_CONNECTIONS, subConnectionName).equalsIgnoreCase(me1.getItem()); //single sub connection status indicator
        } else { //process indicator
            matchItemName = me1 -> MonitorKeywords.ALL_PROCESSES.equalsIgnoreCase(me1.getItem()) || //all processes indicator
                                    join(".", packageId, processName).equalsIgnoreCase(me1.getItem()) || //process indicator
                                    packageId.equals(me1.getItem()); //package indicator
        }
        Predicate<AckedEntry> matchIndicator =
                ae2 -> ae2.getTargetIndicator() == null || ae2.getTargetIndicator().equals(indicator);
        // Reads ackedEntries directly, without the empty-list fallback used for monitored entries.
        return getAckedEntries().stream().
                filter(matchItemName).
                filter(matchIndicator).
                collect(toList());
    }

    private List<AckedEntry> getAckedEntries() {
        return this.ackedEntries;
    }
}
