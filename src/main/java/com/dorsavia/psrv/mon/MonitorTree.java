/*
 * Keeps an in-memory monitoring tree, mostly organised as package id, process name, indicator. It
 * is fed by process status, run info, JVM metrics, schedule compliance, instance events and
 * failover status. Each incoming value is written into the TreeContainer and checked against the
 * applicable MonitorConfig entries by the IndicatorAggregator. Extended statuses are then
 * recomputed bottom-up: process, package summary, root summary. Most process-based entry points
 * first drop unknown or disabled processes through isProcessIdIgnored. Replacing the config or
 * acknowledging alerts re-evaluates the whole tree through updateTree.
 */
package com.dorsavia.psrv.mon;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.agent.handler.MonitorData;
import com.dorsavia.psrv.audit.AuditAction;
import com.dorsavia.psrv.failover.FailoverStatus;
import com.dorsavia.psrv.mon.ExtendedStatus.ExtStatus;
import com.dorsavia.psrv.mon.TreeContainer.TreeItem;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.sched.ProcessScheduleCompliance;
import com.dorsavia.soa.mon.MonitoringEvent;
import com.dorsavia.soa.mon.impl.MonitoringEventImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class MonitorTree {

	private static final Log log = Logging.get(MonitorTree.class);
	/**
	 * Child name that holds an aggregated status for a package, or for the root; findPackages and
	 * findProcesses leave it out.
	 */
	public final static String SUMMARY_PATH = "summary";
	/**
	 * Key of the aggregated status stored under a process, a package summary, the root summary and
	 * each sub-connection.
	 */
	public final static String EXTENDED_STATUS_PATH = "extendedStatus";
	/**
	 * Key that updateProcessMonitorData writes back into the caller's MonitorData map.
	 */
	public final static String MEM_ALERT_LEVEL = "memAlertLevel";
	public final static String UPTIME_ALERT_LEVEL = "uptimeAlertLevel";
	/**
	 * Branch under a process with one child per sub-connection name, each holding hasError, status
	 * and extendedStatus.
	 */
	public final static String SUB_CONNECTIONS_PATH = "subConnections";
	/**
	 * Top-level branch keyed by master host id; it is evaluated as if it were a package.
	 */
	public final static String FAILOVER_PATH = "failover";
	/**
	 * Key for the process's EProcessStatus name; getProcessStatus reads the same "status" child.
	 */
	public final static String PROCESS_STATUS = "status";
	private final TreeContainer tree = new TreeContainer();
	private final FSEnvironment env;
	private final IndicatorAggregator aggregator;
	/**
	 * Replaced by setMonConfig, which carries the acknowledged entries over from the previous
	 * config.
	 */
	private MonitorConfig monConfig;
	private PsrvBoot boot;

	public MonitorTree(FSEnvironment env, MonitorConfig monConfig, PsrvBoot boot) {
		this.env = env;
		this.monConfig = monConfig;
		// The aggregator gets this instance so it can read the tree back when computing statuses.
		this.aggregator = new IndicatorAggregator(this);
		this.boot = boot;
	}

	/**
	 * The path is turned into the path of an extendedStatus item; a missing item throws
	 * IllegalArgumentException naming the caller's path. The stored value must be an
	 * ExtendedStatus for the cast to succeed.
	 */
	public synchronized PrtgHttpResponse prtg(String... path) {
		String[] extendedStatusPath = MonUtils.toExtendedStatusPath(path);
		TreeItem item = tree.getItem(extendedStatusPath).orElseThrow(
						() -> new IllegalArgumentException("Monitoring item not found: " + Arrays.toString(path)));
		item = item.clone();
		return PrtgHttpResponse.of((ExtendedStatus) item.getValue(), MonUtils.concatPath(extendedStatusPath));
	}

	/**
	 * Hands out a clone rather than the live node, so callers never hold the tree's own item.
	 */
	public synchronized TreeItem getValues(String... parentPath) {
		TreeItem item = tree.getItem(parentPath).orElseThrow(
						() -> new IllegalArgumentException("Monitoring item not found: " + Arrays.toString(parentPath)));
		return item.clone();
	}

	/**
	 * Only container, container backup and container clone processes are recorded. The process is
	 * looked up and named before the type check, so a non-container process still goes through
	 * those lookups.
	 */
	public void setProcessStatus(ProcessStatus ps) {
		if (isProcessIdIgnored(ps.processId)) {
			return;
		}
		ProcessType type = env.getProcess(ps.processId).getType();
		String name = getProcessName(ps.processId);
		if (type != ProcessType.CONTAINER && type != ProcessType.CONTAINER_BACKUP && type != ProcessType.CONTAINER_CLONE) {
			return;
		}
		String packageId = getPackageId(ps.processId);
		tree.addItem(PROCESS_STATUS, ps.status.name(), packageId, name);
		// Up or starting keeps metrics and recomputes status. Any other status, such as down,
		// clears metrics and sub-connections; removePMValues refreshes the extended status itself.
		if (ps.status == EProcessStatus.up || ps.status == EProcessStatus.starting) {
			refreshExtendedStatus(packageId, name);
		}
		else {
			removePMValues(packageId, name);
			removeSubStates(packageId, name);
		}
	}

	public void removeProcess(String processId) {
		// The non-failing lookup returns null for an unknown process, and removal then does
		// nothing; the enabled flag is not checked here.
		Process pss = env.getProcess(processId, false);
		if (pss == null) {
			return;
		}
		String packageId = pss.getPackageId();
		String processName = getProcessName(processId);
		removePMValues(packageId, processName);
		removeSubStates(packageId, processName);
		tree.deleteItem(packageId, processName);

		// A package counts as empty when its node is missing or its only child is summary. For
		// example, deleting the last process leaves {summary}, so the package is dropped and only
		// the root status is refreshed.
		boolean isEmpty = tree.getItem(packageId).map(p -> Collections.singleton(SUMMARY_PATH).equals(p.getChildren().keySet())).orElse(true);
		if (isEmpty) {
			tree.deleteItem(packageId);
			refreshRootExtendedStatus();
		}
		else {
			refreshPackageExtendedStatus(packageId);
		}
	}

	public void setProcessScheduleCompliance(ProcessScheduleCompliance sc) {
		if (isProcessIdIgnored(sc.processId)) {
			return;
		}
		String packageId = getPackageId(sc.processId);
		String processName = getProcessName(sc.processId);
		String indicator = "scheduleCompliance";
		// Stored wrapped, so later evaluations and updateTree treat it as an indicator.
		TreeItem item = tree.addItem(indicator, TreeIndicatorValueWrapper.of(indicator, sc.compliance.name()), packageId, processName);
		evaluateAndAggregateIndicators(packageId, processName, indicator, item);

	}

	public boolean isProcessIdIgnored(String processId) {
		Process process = env.getProcess(processId, false);
		// Unknown processes are ignored, and known ones are ignored when the environment reports
		// them disabled.
		if (process == null) return true;
		else return !env.isProcessEnabled(process);
	}

	/**
	 * The six raw metrics are copied as they are and CPU is stored as a percentage. Heap
	 * percentages are derived only when toUpdate carries usedHeap, although the values themselves
	 * come from data. Alert levels are written back into data.data, which mutates the caller's
	 * object.
	 */
	public void updateProcessMonitorData(MonitorData data, MonitorData toUpdate) {
		if (isProcessIdIgnored(data.id)) {
			return;
		}
		String packageId = getPackageId(data.id);
		addPMValue(packageId, data, "usedMemory");
		addPMValue(packageId, data, "usedHeap");
		addPMValue(packageId, data, "initHeap");
		addPMValue(packageId, data, "maxHeap");
		addPMValue(packageId, data, "collectionCount");
		addPMValue(packageId, data, "collectionTime");
		Number v = (Number) data.data.get("processCpuLoad");
		String processName = getProcessName(data.id);
		if (v != null) {
			// The load arrives as a fraction: 0.25 is stored as 25.0.
			tree.addItem("percentCpuLoad", 100d * v.doubleValue(), packageId, processName);
		}
		if (toUpdate.data.containsKey("usedHeap")) {
			ExtStatus memAlertLevel = null;
			Number usedHeap = (Number) data.data.get("usedHeap");
			Number maxHeap = (Number) data.data.get("maxHeap");
			Number initHeap = (Number) data.data.get("initHeap");
			if (usedHeap != null) {
				if (maxHeap != null) {
					// For example, usedHeap 512 and maxHeap 1024 give 50.0. Only percentMaxHeap is
					// wrapped and evaluated against config; percentInitHeap stays a plain double.
					// This is floating-point division, so a zero maxHeap gives Infinity or NaN,
					// not an exception.
					double currentValue = 100d * (usedHeap.doubleValue() / maxHeap.doubleValue());
					TreeItem percentMaxHeap = tree.addItem("percentMaxHeap", TreeIndicatorValueWrapper.of("percentMaxHeap", currentValue), packageId, processName);
					TreeIndicatorValueWrapper status = evaluateAndAggregateIndicators(packageId, processName, "percentMaxHeap", percentMaxHeap);
					if (status != null) memAlertLevel = status.monitoringStatus;
				}
				if (initHeap != null) {
					tree.addItem("percentInitHeap", 100d * (usedHeap.doubleValue() / initHeap.doubleValue()), packageId, processName);
				}
			}
			if (memAlertLevel != null) {
				data.data.put(MEM_ALERT_LEVEL, memAlertLevel);
			}
		}
		// Uptime is recomputed on every metrics sample, so it advances with each update while the
		// process runs.
		ExtStatus uptimeAlertLevel = refreshUptime(packageId, processName);
		if (uptimeAlertLevel != null) data.data.put(UPTIME_ALERT_LEVEL, uptimeAlertLevel);
	}

	/**
	 * Clears the six raw metrics and the three derived percentages, then recomputes status so
	 * alerts from them disappear.
	 */
	private void removePMValues(String packageId, String processName) {
		tree.deleteItem(packageId, processName, "usedMemory");
		tree.deleteItem(packageId, processName, "usedHeap");
		tree.deleteItem(packageId, processName, "initHeap");
		tree.deleteItem(packageId, processName, "maxHeap");
		tree.deleteItem(packageId, processName, "collectionCount");
		tree.deleteItem(packageId, processName, "collectionTime");
		tree.deleteItem(packageId, processName, "percentCpuLoad");
		tree.deleteItem(packageId, processName, "percentMaxHeap");
		tree.deleteItem(packageId, processName, "percentInitHeap");
		refreshExtendedStatus(packageId, processName);
	}

	private void addPMValue(String packageId, MonitorData data, String key) {
		// A key missing from the sample leaves any earlier value in the tree untouched.
		Object v = data.data.get(key);
		String processName = getProcessName(data.id);
		if (v != null) {
			tree.addItem(key, v, packageId, processName);
		}
	}

	/**
	 * A stop time marks the run as finished and drops uptime.
	 */
	public void setRunInfo(RunInfo ri) {
		if (isProcessIdIgnored(ri.processId)) {
			return;
		}
		String packageId = getPackageId(ri.processId);
		String processName = getProcessName(ri.processId);
		tree.addItem("startTime", ri.start, packageId, processName);
		if (ri.stop != null) {
			tree.addItem("stopTime", ri.stop, packageId, processName);
			tree.deleteItem(packageId, processName, "uptime");
		}
		else {
			// stopTime has to be removed before refreshUptime, which returns early while a stop
			// time exists.
			tree.deleteItem(packageId, processName, "stopTime");
			tree.addItem("startTime", ri.start, packageId, processName);
			refreshUptime(packageId, processName);
		}
	}

	/**
	 * Uptime is in whole seconds: a start 90 500 ms ago gives 90. The start item must hold a Date.
	 * Returns the evaluated monitoring status, or null when the process has stopped or no start is
	 * known.
	 */
	private ExtStatus refreshUptime(String packageId, String processName) {
		if (tree.getItem(packageId, processName, "stopTime").isPresent()) {
			return null;
		}
		Optional<TreeItem> startTime = tree.getItem(packageId, processName, "startTime");
		return startTime.map(st -> {
							 long currentValue = (System.currentTimeMillis() - ((Date) st.getValue()).getTime()) / 1000;
							 TreeItem uptime = tree.addItem("uptime", TreeIndicatorValueWrapper.of("uptime", currentValue), packageId, processName);
							 return evaluateAndAggregateIndicators(packageId, processName, "uptime", uptime);
						 }
		).map(TreeIndicatorValueWrapper::getMonitoringStatus).orElse(null);
	}

	/**
	 * Falls back to "UNKNOWN" when the process or its package id is absent, so tree paths never
	 * get a null segment.
	 */
	private String getPackageId(String processId) {
		Process pss = env.getProcess(processId);
		if (pss == null) {
			return "UNKNOWN";
		}

		String packageId = pss.getPackageId();
		if (packageId == null) {
			return "UNKNOWN";
		}
		return packageId;
	}

	/**
	 * Reverse lookup, package id plus process name to process id, used when re-evaluating
	 * sub-connections from tree paths. Each failed step yields "UNKNOWN".
	 */
	private String getProcessId(String processName, String packageId) {
		ProcessGroup packageProcess = env.getInstalledPackages().stream()
						.filter(p -> p.getPackageId().equals(packageId))
						.findFirst().orElse(null);
		if (packageProcess == null) {
			return "UNKNOWN";
		}
		Process pss = env.getProcesses(packageProcess).stream()
						.filter(p -> p.getName().equals(processName))
						.findFirst().orElse(null);
		if (pss == null) {
			return "UNKNOWN";
		}

		String processId = pss.getId();
		if (processId == null) {
			return "UNKNOWN";
		}
		return processId;
	}

	/**
	 * Event ids look like "p1/i7": process p1, instance i7. Ids without a slash, ignored processes
	 * and events without data are returned unchanged.
	 */
	public MonitoringEvent setInstanceStates(MonitoringEvent event) {
		String key = event.getId();
		int slash = key.indexOf('/');
		if (slash == -1) {
			return event;
		}

		String processId = key.substring(0, slash);
		String instanceId = key.substring(slash + 1);
		if (isProcessIdIgnored(processId)) {
			return event;
		}
		String processName = getProcessName(processId);

		Map<String, Object> map = event.getData();

		if (map == null) {
			return event;
		}
		Map<String, Object> progress = (Map) map.get("progress");
		MonitoringEvent tweakedEvent = new MonitoringEventImpl(event.getType(), event.getResourceType(), event.getResourceKey(), event.getData());
		// A progress entry lets DESTROY events remove the instance's sub-connection.
		if (progress != null) {
			progressUpdate(event, processId, instanceId);
		}

		Optional<EProcessStatus> ps = getProcessStatus(processId, processName);
		// Sub-connections are evaluated only while the process is starting or up; otherwise the
		// copy carries no monitoringStatus.
		if (ps.map(s -> (s.equals(EProcessStatus.starting) || s.equals(EProcessStatus.up))).orElse(false)) {
			for (String k : map.keySet()) {
				// Keys handled are those starting with "status." or "fix.session", plus any map
				// value that has hasError. Each handled value is cast to Map.
				if (!k.startsWith("status.") && !k.startsWith("fix.session") && !(map.get(k) instanceof Map && ((Map) map.get(k)).containsKey("hasError"))) {
					continue;
				}
				ExtendedStatus status = evaluateSubConnections(processId, processName, (Map) map.get(k));
				((Map)tweakedEvent.getData().get(k)).put("monitoringStatus", status.getMonitoringStatus());
			}
		}
		return tweakedEvent;
	}

	private Optional<EProcessStatus> getProcessStatus(String processId, String processName) {
		// Empty when no status has been recorded; otherwise the stored name is converted back with
		// EProcessStatus.from.
		return getItem(getPackageId(processId), processName, "status")
						.map(TreeItem::getValue)
						.map(EProcessStatus::from);
	}

	private TreeItem addSubConnection(String indicatorName, Object indicatorValue, String... path) {
		return tree.addItem(indicatorName, TreeIndicatorValueWrapper.of(indicatorName, indicatorValue), path);
	}

	/**
	 * Stores the indicator under packageId/processName/subConnections/name. It is evaluated with
	 * the sub-connection name so config entries can target that connection.
	 */
	private TreeIndicatorValueWrapper evaluateSubConnection(String indicatorName, Object indicatorValue, String packageId, String processName, String subConnectionName) {
		final TreeItem item = addSubConnection(indicatorName, indicatorValue, packageId, processName, SUB_CONNECTIONS_PATH, subConnectionName);
		return evaluateAndAggregateIndicators0(packageId, processName, subConnectionName, indicatorName, item);
	}

	private ExtendedStatus evaluateSubConnections(String processId, String processName, Map<String, Object> map) {
		String subConnectionName = String.valueOf(map.get("name"));
		String packageId = getPackageId(processId);
		Map<ExtStatus, List<String>> messagesByStatus = new HashMap<>();
		Set<IExtendedStatus> status = new HashSet<>();

		// The event's "state" field is stored under the tree name "status"; updateTreeVisitAction
		// maps it back when rebuilding the map.
		fillStatusAndMessageByStatus(processId, processName, "hasError", "hasError", map, messagesByStatus, status);
		fillStatusAndMessageByStatus(processId, processName, "state", "status", map, messagesByStatus, status);

		// Both indicator results, together with their messages grouped by monitoring status, are
		// folded into the sub-connection's extended status.
		ExtendedStatus extStatus = aggregator.aggregate(status, messagesByStatus);
		tree.addItem(EXTENDED_STATUS_PATH, extStatus, packageId, processName, SUB_CONNECTIONS_PATH, subConnectionName);
		return extStatus;
	}

	private void fillStatusAndMessageByStatus(String processId, String processName, String statusName, String subConnectionInfo, Map<String, Object> map, Map<ExtStatus, List<String>> messagesByStatus, Set<IExtendedStatus> status) {
		String subConnectionName = String.valueOf(map.get("name"));
		String packageId = getPackageId(processId);
		TreeIndicatorValueWrapper state = evaluateSubConnection(subConnectionInfo, map.get(statusName), packageId, processName, subConnectionName);
		status.add(state);
		messagesByStatus.computeIfAbsent(state.monitoringStatus, __ -> new ArrayList<>()).add(state.message);
	}

	public void setFailoverStatus(FailoverStatus status) {
		// Without a master host nothing is written to the failover branch.
		if(status.masterHostId==null) {
			if(log.isDebugEnabled())
				log.debug("No failover host found for %s. No monitoring status will be computed", status);
			return; // no failover
		}
		evaluateFailover(status.masterHostId, "main", status.main);
		evaluateFailover(status.masterHostId, "connected", status.connected);
		evaluateFailover(status.masterHostId, "takenOver", status.takenOver);
		evaluateFailover(status.masterHostId, "hasConflicts", status.hasConflicts);
	}

	private void evaluateFailover(String hostID, String indicator, boolean status) {
		TreeItem treeItem;
		// "main" is recorded as the text "main" or "backup"; the other flags stay booleans.
		if(indicator.equalsIgnoreCase("main")) {
			treeItem = tree.addItem(indicator, TreeIndicatorValueWrapper.of(indicator, (status ? "main" : "backup")), FAILOVER_PATH, hostID);
		} else{
			treeItem = tree.addItem(indicator, TreeIndicatorValueWrapper.of(indicator, status), FAILOVER_PATH, hostID);
		}
		// FAILOVER_PATH plays the package id and the host id plays the process name. The refresh
		// therefore writes failover/hostId/extendedStatus and failover/summary as well.
		evaluateAndAggregateIndicators(FAILOVER_PATH, hostID, indicator, treeItem);
	}

	/**
	 * With no applicable config entries, the current value is returned, wrapped if needed, without
	 * changing the tree or refreshing statuses. Otherwise the acknowledged entries are applied,
	 * the item's value is replaced and the status chain is refreshed. A failure is logged and the
	 * current value is returned.
	 */
	public TreeIndicatorValueWrapper evaluateAndAggregateIndicators0(String packageId, String processName,
																	 String subConnectionName, String indicatorName, TreeItem indicator) {

		List<MonitoredEntry> items = monConfig.getApplicableEntries(packageId, processName, subConnectionName, indicatorName);
		if (items.isEmpty()) {
			if(indicator.getValue() instanceof TreeIndicatorValueWrapper) {
				return (TreeIndicatorValueWrapper) indicator.getValue();
			} else{
				return TreeIndicatorValueWrapper.of(indicatorName, indicator.getValue());
			}
		}

		try {
			List<AckedEntry> ackedEntries = monConfig.getApplicableAckedEntries(packageId, processName, subConnectionName, indicatorName);
			TreeIndicatorValueWrapper newValue = aggregator.computeIndicatorMonitoringStatus(items, ackedEntries, packageId, processName, subConnectionName, indicator);
			indicator.setValue(newValue);

			// Runs after each evaluated indicator, so process, package and root statuses always
			// reflect the latest value.
			refreshExtendedStatus(packageId, processName);

			return newValue;
		}
		catch (Exception e) {
			log.error(e, "Could not compute extended status for %s", items);
			return (TreeIndicatorValueWrapper) indicator.getValue();
		}
	}

	public TreeIndicatorValueWrapper evaluateAndAggregateIndicators(String packageId, String processName, String indicatorName, TreeItem indicator) {
		return evaluateAndAggregateIndicators0(packageId, processName, null, indicatorName, indicator);
	}

	/**
	 * Order matters: the process status is stored first because the package, then the root,
	 * aggregate over what is already in the tree.
	 */
	private void refreshExtendedStatus(String packageId, String processName) {
		tree.addItem(EXTENDED_STATUS_PATH, aggregator.aggregateProcessExtendedStatus(packageId, processName), packageId, processName);
		refreshPackageExtendedStatus(packageId);
	}

	private void refreshPackageExtendedStatus(String packageId) {
		tree.addItem(EXTENDED_STATUS_PATH, aggregator.aggregatePackageExtendedStatus(packageId), packageId, SUMMARY_PATH);
		refreshRootExtendedStatus();
	}

	private void refreshRootExtendedStatus() {
		tree.addItem(EXTENDED_STATUS_PATH, aggregator.aggregateRootExtendedStatus(), SUMMARY_PATH);
	}

	private void removeSubStates(String packageId, String processName) {
		// Matches every child whose name starts with "sub", which includes the subConnections
		// branch.
		tree.deleteItems(e -> e.startsWith("sub"), packageId, processName);
	}

	/**
	 * The instance id is resolved to a module instance whose name is the sub-connection key. Only
	 * DESTROY changes the tree.
	 */
	private void progressUpdate(MonitoringEvent event, String processId, String sub) {
		EnvInstance moduleInstance = env.getModuleInstance(sub, false);
		if (moduleInstance == null) {
			return;
		}
		String name = moduleInstance.getName();
		String processName = getProcessName(processId);

		switch (event.getType()) {
		case DESTROY:
			tree.deleteItem(getPackageId(processId), processName, SUB_CONNECTIONS_PATH, name);
			break;
		default:
			break;
		}
	}

	private String getProcessName(String processId) {
		// Assumes the process exists, because the name is read straight from the lookup result.
		return env.getProcess(processId).getName();
	}

	public Set<String> findProcesses(String packageId) {
		// Name matching on summary ignores case.
		return tree.findItemNames(name -> !name.equalsIgnoreCase(SUMMARY_PATH), packageId);
	}

	public Set<String> findPackages() {
		return tree.findItemNames(name -> !name.equalsIgnoreCase(SUMMARY_PATH));
	}

	private void updateTree() {
		getTreeContainer().visitTree(this::updateTreeVisitAction);
	}

	/**
	 * Skips the root, non-empty top-level nodes, and summary or extendedStatus nodes. path[0] is
	 * the package, path[1] the process and path[3] the sub-connection. For example, [p, a,
	 * subConnections, c1, hasError] evaluates hasError for connection c1.
	 */
	private void updateTreeVisitAction(List<String> path, TreeItem item) {
		if (path.isEmpty() || (path.size() < 2 && !item.getChildren().isEmpty()))
			return;
		String key = path.get(path.size() - 1);
		if (key.equalsIgnoreCase(SUMMARY_PATH) || key.equalsIgnoreCase(EXTENDED_STATUS_PATH))
			return;
		if (key.equals(SUB_CONNECTIONS_PATH)) {
			// Each sub-connection is rebuilt into the same map shape an event carries. It must
			// already have hasError and status children holding wrappers.
			item.getChildren().forEach((k, v) -> {
				Map<String, Object> map = new HashMap<>();
				map.put("name", k);
				TreeIndicatorValueWrapper hasError = (TreeIndicatorValueWrapper) v.getChildren().get("hasError").getValue();
				map.put("hasError", hasError.value);
				TreeIndicatorValueWrapper status = (TreeIndicatorValueWrapper) v.getChildren().get("status").getValue();
				map.put("state", status.value);
				String processId = getProcessId(path.get(1), path.get(0));
				evaluateSubConnections(processId, path.get(1), map);
			});
		}
		if (item.getValue() == null)
			return;
		// Only wrapped indicators are evaluated; plain values such as raw metrics or start time
		// are left as they are.
		if (!(item.getValue() instanceof TreeIndicatorValueWrapper))
			return;

		evaluateAndAggregateIndicators0(path.get(0), path.get(1), path.size() >= 4 ? path.get(3) : null, path.get(path.size() - 1), item);
		item.setValue(item.getValue());
	}

	public void setMonConfig(MonitorConfig monConfig) {
		// Acknowledgements survive a config swap; the new entries are then applied to every
		// indicator.
		List<AckedEntry> ackedEntries = this.monConfig.ackedEntries;
		this.monConfig = monConfig;
		this.monConfig.ackedEntries = ackedEntries;
		updateTree();
	}

	public List<MonitoredEntry> getMonConfig() {
		return monConfig.getMonitoredEntries();
	}

	public Optional<TreeItem> getItem(String... path) {
		return tree.getItem(path);
	}

	public Set<String> getSubConnectionNames(String packageId, String processName) {
		return tree.findItemNames(name -> !name.equalsIgnoreCase(EXTENDED_STATUS_PATH), packageId, processName, SUB_CONNECTIONS_PATH);
	}

	public TreeContainer getTreeContainer() {
		return tree;
	}

	/**
	 * With a target indicator, one entry is built for "pkg.proc", or
	 * "pkg.proc.subConnections.conn" when a sub-connection is given. For example, p, a and c give
	 * "p.a.subConnections.c". The level must name an ExtStatus constant or valueOf throws. Without
	 * a target, the aggregator supplies entries for the process's current alerts.
	 */
	public void acknowledgeAlerts(String packageId, String processName, String targetIndicator, String level, String subConnection) {
		List<AckedEntry> ackedEntries;
		if (targetIndicator != null) {
			log.info("Acknowledging single alert for process: %s.%s with target indicator: %s", packageId, processName, targetIndicator);
			ackedEntries = Collections.singletonList(
							new AckedEntry(packageId + "." + processName + (subConnection != null ? "." + SUB_CONNECTIONS_PATH + "." + subConnection : ""),
										   targetIndicator,
										   ExtStatus.valueOf(level)));
		}
		else {
			log.info("Acknowledging all alert for process: %s.%s", packageId, processName);
			ackedEntries = findAlertsAndAckThem(packageId, processName);
		}
		monConfig.ackedEntries.addAll(ackedEntries);
		boot.auditCurrentUser(AuditAction.ACKNOWLEDGED_ALERTS, ackedEntries);
		// Re-evaluation makes the new acknowledgements take effect at once across all statuses.
		updateTree();
	}

	private List<AckedEntry> findAlertsAndAckThem(String packageId, String processName) {
		return aggregator.aggregateProcessAlerts(packageId, processName);
	}

	public void removeAcknowledgementsForProcess(String processId) {
		final String packageId = getPackageId(processId);
		// The list is replaced by a filtered copy; entries are matched by package id and process
		// id.
		monConfig.ackedEntries = monConfig.ackedEntries.stream().filter(ackedEntry -> ! ackedEntry.belongsToProcess(packageId, processId)).collect(Collectors.toList());
	}

}
