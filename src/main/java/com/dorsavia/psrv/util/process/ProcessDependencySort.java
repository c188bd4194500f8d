/*
 * Orders a batch of processes so that those with no dependency inside the batch come first, ranked
 * by scheduled start time, followed by the rest in dependency order. sorted() reads each process's
 * dependency list from its config, drops names that are not in the batch, splits the wrapped
 * processes into two lists, sorts each list separately and concatenates them. ProcessWithDeps
 * carries the trimmed list, and PROCESS_NODE_MAPPER exposes the process id and that list to
 * TopologicalSort.
 */
package com.dorsavia.psrv.util.process;

import com.dorsavia.fmk2.util.TopologicalSort;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.impl.S;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * First it sorts processes that do not have any dependencies using their start time.
 * Then, topological sort is used for the rest.
 */
public final class ProcessDependencySort {
	/**
	 * Node names are process ids, the same ids the dependency lists were filtered against in
	 * sorted().
	 */
	private static final TopologicalSort.NodeMapper<ProcessWithDeps> PROCESS_NODE_MAPPER = new TopologicalSort.NodeMapper<ProcessWithDeps>() {
		@Override
		public String toName(ProcessWithDeps item) {
			return item.getProcess().getId();
		}

		@Override
		public List<String> toDeps(ProcessWithDeps item) {
			return item.getDependencies();
		}
	};

	/**
	 * Pairs a process with its dependency list already reduced to ids present in the same batch;
	 * after wrapping, the sort never reads the raw config again.
	 */
	private static class ProcessWithDeps {
		private final Process process;
		private final List<String> dependencies;

		private ProcessWithDeps(Process process, List<String> dependencies) {
			this.process = process;
			this.dependencies = dependencies;
		}

		public Process getProcess() {
			return process;
		}

		public List<String> getDependencies() {
			return dependencies;
		}
	}

	private ProcessDependencySort() {
	}

	/**
	 * Returns a new list and only reads the input collection; an empty input yields an empty list.
	 */
	public static Collection<Process> sorted(ProcessServer srv, Collection<Process> items) {
		// Ids of everything in this batch; a dependency on a process outside the batch cannot be
		// honoured by ordering, so it is dropped below.
		Set<String> processNames = items.stream().map(Process::getId).collect(Collectors.toSet());

		List<ProcessWithDeps> processes = items.stream().map(process -> {
			Config cfg = process.asConfig();
			// Copied into an ArrayList because removeIf below needs a mutable list; the unset case
			// keeps an immutable empty list, which is why the removal is guarded by the emptiness
			// check.
			List<String> dependencies = S.Process.PROCESS_DEPENDENCIES.isSet(cfg)
				? new ArrayList<>(Arrays.asList(S.Process.PROCESS_DEPENDENCIES.get(cfg)))
				: Collections.emptyList();

			if (!dependencies.isEmpty()) {
				// Example: deps [A, X] where only A is in the batch leave [A]; deps [X] alone
				// leave an empty list, and that process then counts as dependency-free and is
				// ranked by start time.
				dependencies.removeIf(dep -> !processNames.contains(dep));
			}

			return new ProcessWithDeps(process, dependencies);
		}).collect(Collectors.toList());

		List<ProcessWithDeps> depFree = new ArrayList<>();
		List<ProcessWithDeps> depFull = new ArrayList<>();

		for (ProcessWithDeps process : processes) {
			if (process.getDependencies().isEmpty()) {
				depFree.add(process);
			} else {
				depFull.add(process);
			}
		}

		// Skipped for zero or one element, which also avoids building the comparator, and with it
		// reading the clock and settings, when nothing needs ordering.
		if (depFree.size() > 1) {
			ProcessScheduleComparator processScheduleComparator = new ProcessScheduleComparator(srv);
			depFree.sort((p1, p2) -> processScheduleComparator.compare(p1.getProcess(), p2.getProcess()));
		}

		if (depFull.size() > 1) {
			// These dependency lists can still name dependency-free processes, which are not nodes
			// of this sort; those are placed first by the concatenation below.
			depFull = TopologicalSort.fromLenient(depFull, PROCESS_NODE_MAPPER).sort();
		}

		// Dependency-free processes always precede the others, even when a dependent process would
		// start earlier by schedule.
		return Stream.concat(depFree.stream(), depFull.stream())
			.map(ProcessWithDeps::getProcess)
			.collect(Collectors.toList());
	}
}
