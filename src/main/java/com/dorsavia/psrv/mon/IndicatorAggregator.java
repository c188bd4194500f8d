package com.dorsavia.psrv.mon;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.sched.ScheduleCompliance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Contains all the logic to aggregate monitoring status/alerts of monitored indicators from sub-connections status to the platform status
 */
public class IndicatorAggregator {
    private final static Log log = Logging.get(IndicatorAggregator.class);

    //Level1 indicators, located just directly under the process node
    private final static String[] SUPPORTED_GENERAL_INDICATORS = {"scheduleCompliance", "uptime", "percentMaxHeap", "main", "connected", "takenOver",
            "hasConflicts"};

    //Level2 indicators, located under the subconnection node
    private final static String[] SUPPORTED_SUBCONNECTIONS_INDICATORS = {"status", "hasError"};

    private final MonitorTree tree;

    public IndicatorAggregator(MonitorTree tree) {
        this.tree = tree;
    }

    /**
     * @param old This parameter should point to one of the supported indicators
     */
    public TreeIndicatorValueWrapper computeIndicatorMonitoringStatus(List<MonitoredEntry> items, List<AckedEntry> ackedEntries, String packageId, String processName, String subConnectionName,
                                                                      TreeContainer.TreeItem old) throws Exception {
        // The tree item must hold a TreeIndicatorValueWrapper; any other value fails with
        // ClassCastException.
        TreeIndicatorValueWrapper oldWrapper = (TreeIndicatorValueWrapper) old.getValue();
        logIndicatorMonitoring(packageId, processName, oldWrapper);

        // This runs over all entries, before filtering by indicator. Any entry that expects OFF
        // and has no target indicator or no compared value switches this indicator off, and the
        // result is never acked.
        if (items.stream().filter(e -> e.getTargetIndicator() == null || e.getComparedValue() == null).map(MonitoredEntry::getExpectedResult)
                .anyMatch(r -> r == ExtendedStatus.ExtStatus.OFF)) {
            return TreeIndicatorValueWrapper.of(oldWrapper.name, oldWrapper.value, ExtendedStatus.ExtStatus.OFF,
                    concatMonitoringParameters(items, oldWrapper.name),
                    MonUtils.meta(processName, ExtendedStatus.ExtStatus.OFF), false);
        }

        //This is where an entry is filtered to select only those that concern the eligible current indicator
        Map<String, List<MonitoredEntry>> map = items.stream().filter(filterByIndicator(oldWrapper)).collect(Collectors.groupingBy(IndicatorAggregator::toKey));
        ExtendedStatus.ExtStatus monitoringStatus = ExtendedStatus.ExtStatus.UNKNOWN;
        boolean acked = false;
        // No entry matches the current value, so the indicator is OK and not acked.
        if (map.isEmpty()) {
            monitoringStatus = ExtendedStatus.ExtStatus.OK;
        } else {
            // Only the most specific scope present is used: process, then package, then root.
            // Within it the highest severity wins, so OFF(4) beats ERROR(3), which beats WARN(2).
            Optional<MonitoredEntry> mostSevere = list(processName, packageId, map).stream().max(Comparator.comparingInt(me -> me.getExpectedResult().severity));
            if (mostSevere.isPresent()) {
                MonitoredEntry monitoredEntry = mostSevere.get();
                monitoringStatus = monitoredEntry.getExpectedResult();
                // Copied into an effectively final local so the lambda can use it.
                ExtendedStatus.ExtStatus finalMonitoringStatus = monitoringStatus;
                // Acks are matched on indicator name and severity only; any ack at this status or
                // higher marks the result acked.
                acked = ackedEntries.stream().anyMatch(ackedEntry -> ackedEntry.matches(monitoredEntry.getTargetIndicator(), finalMonitoringStatus));
            }
        }

        return TreeIndicatorValueWrapper.of(oldWrapper.name, oldWrapper.value, monitoringStatus,
                concatMonitoringParameters(items, oldWrapper.name),
                MonUtils.meta(processName, subConnectionName, oldWrapper),
                acked);
    }

    /**
     * Grouping key, built in the same formats that list() looks up. A process entry without a
     * package gives "null.<process>", and a package literally named root shares the platform key.
     */
    private static String toKey(MonitoredEntry entry) {
        if (entry.getProcessName() != null) {
            return entry.getPackageId() + "." + entry.getProcessName();
        }
        if (entry.getPackageId() != null) {
            return entry.getPackageId();
        }
        return "root";
    }

    /**
     * Precedence is "package.process", then "package", then "root". Broader-scope entries are
     * ignored once a narrower scope has any. Returns null when none of the three keys is present.
     */
    private static List<MonitoredEntry> list(String processName, String packageId, Map<String, List<MonitoredEntry>> map) {
        if (map.containsKey(packageId + "." + processName)) {
            return map.get(packageId + "." + processName);
        }
        if (map.containsKey(packageId)) {
            return map.get(packageId);
        }
        return map.get("root");
    }


    /**
     * For process scope only.
     * <p>
     * Aggregates the sub-connections indicators at the process level.
     * <p>
     * It is a step by step process that aggregates all the monitored items like "scheduleCompliance", "main" or "uptime"
     *
     * @return process-level extended status
     */
    public synchronized ExtendedStatus aggregateProcessExtendedStatus(String packageId, String processName) {
        // General indicators are collected before sub-connection ones, so their messages come
        // first in each status list.
        logProcess(packageId, processName);
        Set<IExtendedStatus> exs = new HashSet<>();
        Map<ExtendedStatus.ExtStatus, List<String>> messagesByStatus = new HashMap<>();
        processGeneralIndicators(packageId, processName, exs, messagesByStatus);
        processSubConnectionsIndicators(packageId, processName, exs, messagesByStatus);

        return aggregate(exs, messagesByStatus);
    }

    /**
     * Process monitoring status (and messages) of the given {@link #SUPPORTED_SUBCONNECTIONS_INDICATORS} indicators for the current sub-connection of the process
     */
    private void processSubCnxMonitoringStatus(String packageId, String processName, Set<IExtendedStatus> exs, Map<ExtendedStatus.ExtStatus, List<String>> messagesByStatus, String subCnx) {
        // Looks up package/process/subConnections/<name>/<indicator>.
        processIndicators(exs, messagesByStatus, SUPPORTED_SUBCONNECTIONS_INDICATORS, indicator -> new String[]{
                packageId,
                processName,
                "subConnections",
                subCnx,
                indicator
        });
    }

    /**
     * Process the indicators of each sub-connection of the process
     */
    private void processSubConnectionsIndicators(String packageId, String processName, Set<IExtendedStatus> exs, Map<ExtendedStatus.ExtStatus, List<String>> messagesByStatus) {
        tree.getSubConnectionNames(packageId, processName).forEach(name -> {
            processSubCnxMonitoringStatus(packageId, processName, exs, messagesByStatus, name);
        });
    }

    /**
     * Get general indicators values and then the computed monitoring status and finally append the latter to the given collections (for further aggregation handling)
     *
     * @param exs             collection in which the monitoring status of processed indicators will be added
     * @param messagesByStatus collection in which the monitoring status/message of processed indicators will be added
     */
    private void processGeneralIndicators(String packageId, String processName, Set<IExtendedStatus> exs, Map<ExtendedStatus.ExtStatus, List<String>> messagesByStatus) {
        processIndicators(exs, messagesByStatus, SUPPORTED_GENERAL_INDICATORS, indicator -> new String[]{
                packageId,
                processName,
                indicator
        });
    }

    private void processIndicators(Set<IExtendedStatus> exs, Map<ExtendedStatus.ExtStatus, List<String>> messagesByStatus, String[] indicators, Function<String, String[]> path) {
        for (String indicator : indicators) {
            // An indicator with no tree node is skipped without error.
            tree.getItem(path.apply(indicator)).ifPresent(item -> {
                try {
                    TreeIndicatorValueWrapper wrapper = (TreeIndicatorValueWrapper) item.getValue();
                    // Acked indicators and those with no status are left out, so an acked ERROR
                    // does not raise the process status.
                    if (wrapper.getMonitoringStatus() != null && !wrapper.acked) {
                        exs.add(wrapper);
                        messagesByStatus.computeIfAbsent(wrapper.monitoringStatus, __ -> new ArrayList<>()).add(wrapper.message);
                    }
                } catch (Exception e) {
                    // A failure reading any node aborts the whole aggregation as an unchecked
                    // exception.
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * For process scope only.
     * <p>
     * Aggregates the sub-connections alerts
     *
     * @return the list of process alerts
     */
    public synchronized List<AckedEntry> aggregateProcessAlerts(String packageId, String processName) {
        logProcess(packageId, processName);
        List<AckedEntry> alerts = new ArrayList<>();
        // Alerts from general indicators come before those from sub-connections.
        processGeneralIndicatorsAsAlerts(packageId, processName, alerts);
        processSubConnectionsIndicatorsAsAlerts(packageId, processName, alerts);
        return alerts;
    }

    /**
     * Get general indicators values and append an alert for each one that is in ERROR or WARN and not acked
     */
    private void processGeneralIndicatorsAsAlerts(String packageId, String processName, List<AckedEntry> alerts) {
        // The alert item name is "package.process", which is the string
        // AckedEntry.belongsToProcess searches.
        processIndicatorsAsAlerts(alerts, SUPPORTED_GENERAL_INDICATORS, indicator -> new String[]{
                packageId,
                processName,
                indicator
        }, packageId + "." + processName);
    }

    /**
     * For each subconnection, append an alert for each of its indicators that is in ERROR or WARN and not acked
     */
    private void processSubConnectionsIndicatorsAsAlerts(String packageId, String processName, List<AckedEntry> alerts) {
        tree.getSubConnectionNames(packageId, processName).forEach(name -> {
            processSubCnxAlerts(packageId, processName, alerts, name);
        });
    }

    private void processSubCnxAlerts(String packageId, String processName, List<AckedEntry> alerts, String subCnx) {
        // The alert item name is "package.process.subConnections.<name>", so belongsToProcess also
        // ties these alerts to the process.
        processIndicatorsAsAlerts(alerts, SUPPORTED_SUBCONNECTIONS_INDICATORS, indicator -> new String[]{
                packageId,
                processName,
                "subConnections",
                subCnx,
                indicator
        }, packageId + "." + processName + ".subConnections." + subCnx);
    }

    /**
     * Get the indicators values and then append if necessary the alerts to alerts list
     *
     * @param alerts     list in which the result should be appended
     * @param indicators indicators to process
     */
    private void processIndicatorsAsAlerts(List<AckedEntry> alerts, String[] indicators, Function<String, String[]> path, String itemName) {
        for (String indicator : indicators) {
            String[] pathToItem = path.apply(indicator);
            tree.getItem(pathToItem).ifPresent(item -> {
                try {
                    TreeIndicatorValueWrapper wrapper = (TreeIndicatorValueWrapper) item.getValue();

                    if (isAlert(wrapper) && !wrapper.acked) {
                        // The alert records only the indicator name, not its full path, and that
                        // name is all AckedEntry.matches compares.
                        alerts.add(new AckedEntry(itemName, indicator, wrapper.getMonitoringStatus()));
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /**
     * An indicator can be considered as an alert if its monitoring status is ERROR or WARN
     */
    private boolean isAlert(TreeIndicatorValueWrapper wrapper) {
        ExtendedStatus.ExtStatus monitoringStatus = wrapper.getMonitoringStatus();
        // OK, UNKNOWN and OFF never count as alerts.
        return monitoringStatus != null && (monitoringStatus.equals(ExtendedStatus.ExtStatus.ERROR) ||
                monitoringStatus.equals(ExtendedStatus.ExtStatus.WARN));
    }

    /**
     * For package scope only
     *
     * @return aggregated extended status from each process
     */
    public synchronized ExtendedStatus aggregatePackageExtendedStatus(String packageId) {
        logPackage(packageId);
        // Reads the process statuses already stored under each process's extendedStatus node; it
        // does not recompute them.
        return aggregatePkgOrRootExtendedStatus(tree.findProcesses(packageId), processName -> new String[]{
                packageId,
                processName,
                "extendedStatus"
        });
    }

    /**
     * For platform scope only
     *
     * @return platform aggregated extended status
     */
    public synchronized ExtendedStatus aggregateRootExtendedStatus() {
        logRoot();
        // Reads each package's summary/extendedStatus node as already stored; package statuses are
        // not recomputed here.
        return aggregatePkgOrRootExtendedStatus(tree.findPackages(), packageId -> new String[]{
                packageId,
                "summary",
                "extendedStatus"
        });
    }

    /**
     * Here is the place where one selects the right monitoring element(s) from the monitoring list for processing depending on the indicator to process
     *
     * @param wrapper indicator to process
     */
    private Predicate<MonitoredEntry> filterByIndicator(TreeIndicatorValueWrapper wrapper) throws UnsupportedMonitoringIndicator {
        // Builds the rule that decides whether a monitoring entry applies to the indicator's
        // current value.
        switch (wrapper.name) {
            case "scheduleCompliance" -> {
                // Converted once here, while each entry's compared value is converted on every
                // test.
                ScheduleCompliance sc = ScheduleCompliance.from(wrapper.value);
                return e -> ScheduleCompliance.from(e.getComparedValue()) == sc;
            }
            case "percentMaxHeap" -> {
                // Matches only when the value is strictly above the threshold: 85.0 against 80.0
                // matches, 80.0 does not. The compared value must be a Double, or a
                // ClassCastException follows.
                return e -> ((Number) wrapper.value).doubleValue() > (Double) e.getComparedValue();
            }
            case "uptime" -> {
                // The threshold is divided by 1000 with truncation. A threshold of 90500 becomes
                // 90, so an uptime of 91 matches and 90 does not. The compared value must be a
                // Long.
                return e -> (((Number) wrapper.value).longValue()) > (Long) e.getComparedValue() / 1000L;
            }
            case "main", "connected", "takenOver", "hasConflicts" -> {
                // Case-insensitive text comparison, so "TRUE" matches true, and a null value
                // matches a null compared value.
                return e -> String.valueOf(wrapper.value).equalsIgnoreCase(String.valueOf(e.getComparedValue()));
            }
            case "status", "hasError" -> {
                return e -> String.valueOf(wrapper.value).equalsIgnoreCase(String.valueOf(e.getComparedValue()));
            }
            case "usedMemory", "usedHeap", "initHeap", "maxHeap", "percentCpuLoad", "percentInitHeap" -> {
            }
            default -> {
                throw new UnsupportedMonitoringIndicator(wrapper.name + " is not supported");
            }
        }
        // Reached only by the recognised but unsupported names listed above, which are rejected
        // like unknown names.
        throw new UnsupportedMonitoringIndicator(wrapper.name + " is not supported");
    }

    /**
     * Get the {@link ExtendedStatus} of processes founded in packages or of packages found in the root of the tree
     */
    private ExtendedStatus aggregatePkgOrRootExtendedStatus(Set<String> items, Function<String, String[]> path) {
        Set<IExtendedStatus> exs = new HashSet<>();

        Map<ExtendedStatus.ExtStatus, List<String>> messagesByStatus = new HashMap<>();
        for (String currentItem : items) {
            tree.getItem(path.apply(currentItem)).ifPresent(item -> {
                try {
                    // Each node must hold an ExtendedStatus; empty nodes are skipped.
                    ExtendedStatus extStatus = (ExtendedStatus) item.getValue();
                    if (extStatus != null) {
                        exs.add(extStatus);
                        // All messages of each child are kept under its status; aggregate later
                        // drops those of non-winning statuses.
                        messagesByStatus.computeIfAbsent(extStatus.monitoringStatus, __ -> new ArrayList<>()).addAll(extStatus.messages);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        return aggregate(exs, messagesByStatus);
    }

    /**
     * Concat all the monitoring parameters of each monitored item that concerns the same indicator to a one-liner
     *
     * @return monitoring parameters
     */
    private String concatMonitoringParameters(List<MonitoredEntry> mes, String indicator) {
        // Entries with no target indicator apply to every indicator. Each kept entry needs a
        // non-null item, since groupingBy rejects null keys.
        Map<String, List<MonitoredEntry>> byItem = mes.stream()
                .filter(me -> Objects.equals(me.getTargetIndicator(), indicator) || me.getTargetIndicator() == null)
                .collect(Collectors.groupingBy(MonitoredEntry::getItem));

        // Items are joined in no particular order.
        return byItem.entrySet().stream().map(e -> printItemSettings(e.getKey(), e.getValue())).collect(Collectors.joining(","));
    }

    /**
     * Print all the indicators parameters for the same monitored item: item: [param1,param2 ...]
     */
    private static String printItemSettings(String item, List<MonitoredEntry> indicators) {
        String details = indicators.stream().map(MonitoredEntry::toMonitoringParameter).collect(Collectors.joining(","));
        // For example, item a with two entries gives "from a: [x,y]".
        return "from " + item + ": [" + details + "]";
    }

    /**
     * Aggregates multiple {@link ExtendedStatus.ExtStatus} objects into a single one
     */
    public ExtendedStatus aggregate(Set<IExtendedStatus> exs, Map<ExtendedStatus.ExtStatus, List<String>> messagesByStatus) {
        // Null statuses are dropped first.
        List<ExtendedStatus.ExtStatus> statuses = exs.stream().map(IExtendedStatus::getMonitoringStatus).filter(Objects::nonNull).collect(Collectors.toList());
        ExtendedStatus.ExtStatus status = ExtendedStatus.ExtStatus.OK;
        // allMatch is true on an empty list, so having no statuses at all (nothing found, or
        // everything acked) gives OFF. Other cases: {OFF, OK} gives OK, {OFF, WARN} gives WARN,
        // and {UNKNOWN} gives OK.
        if (statuses.stream().allMatch(e -> e == ExtendedStatus.ExtStatus.OFF)) {
            status = ExtendedStatus.ExtStatus.OFF;
        } else if (statuses.stream().anyMatch(e -> e == ExtendedStatus.ExtStatus.ERROR)) {
            status = ExtendedStatus.ExtStatus.ERROR;
        } else if (statuses.stream().anyMatch(e -> e == ExtendedStatus.ExtStatus.WARN)) {
            status = ExtendedStatus.ExtStatus.WARN;
        }

        //A set of extended statuses can have ERROR and WARN at the same time, in which case ERROR wins and only its messages are kept
        if (status == ExtendedStatus.ExtStatus.OK) {
            return ExtendedStatus.of(ExtendedStatus.ExtStatus.OK, "Looks fine!");
        }

        //Build final messages
        List<String> messages = messagesByStatus.get(status);
        // Duplicates are removed, keeping first-seen order; a single message is kept as is.
        if (messages != null && messages.size() > 1) {
            messages = messages.stream().distinct().collect(Collectors.toList());
        }
        return ExtendedStatus.of(status, messages);
    }

    private void logIndicatorMonitoring(String packageId, String processName, TreeIndicatorValueWrapper wrapper) {
        if (log.isDebugEnabled()) {
            log.debug("Computing monitoring status for indicator '%s' for '%s>%s'", wrapper.name, packageId, processName);
        }
    }

    private void logProcess(String packageId, String processId) {
        if (log.isDebugEnabled()) {
            log.debug("Aggregating extended status for '%s>%s' at process level", packageId, processId);
        }
    }

    private void logPackage(String packageId) {
        if (log.isDebugEnabled()) {
            log.debug("Aggregating extended status for package '%s'", packageId);
        }
    }

    private void logRoot() {
        if (log.isDebugEnabled()) {
            log.debug("Aggregating extended status for the whole platform");
        }
    }
}
