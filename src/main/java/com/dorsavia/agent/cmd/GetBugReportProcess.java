/*
 * Builds the per-run part of a bug report for one managed process: for each requested run id it
 * looks up the local run record and writes thread dumps, optional heap dumps, selected run files,
 * matching logs and profiler output into the archive. Every file goes through the FileConsumer
 * under a path such as log/, hprof/ or profiles/. Failures while adding single run files or
 * profiles are logged and skipped, while exceptions from the other parts end the report.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.LocalRunInfo;
import com.dorsavia.agent.br.BugReportHelper;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.br.FileConsumer;
import com.dorsavia.agent.br.IncludeFiles;
import com.dorsavia.agent.cmd.dto.FileInfo;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.ThrowingRunnable;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.profiler.GetProfiles;
import com.dorsavia.psrv.profiler.impl.async.AsyncProfiler;
import com.dorsavia.psrv.profiler.impl.async.FSProfileInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class GetBugReportProcess implements BugReportHelper {
	private final static Log log = Logging.get(GetBugReportProcess.class);
	private final Agent agent;

	public GetBugReportProcess(Agent agent) {
		this.agent = agent;
	}

	@Override
	public void genBugReport(BugReportProcess req, FileConsumer zip) throws Exception {
		String processId = req.getProcessId();
		List<Integer> runIds = req.getRunIds();
		for (Integer runId : runIds) {
			LocalRunInfo run = agent.getRunInfo(processId, runId);
			// Runs missing on this agent are logged and skipped rather than failing the whole
			// report.
			if (run != null) {
				// A run still in progress is refreshed before its fields are read; finished runs
				// are used as stored.
				if (run.running)
					run.refresh();
				includeThreadDumps(zip, run);
				if (req.includeHeapDumps())
					includeHeapDumps(zip, run);
				includeFiles(req, zip, run);
				includeLogs(req, zip, run);
				// Profile collection is best effort: any exception is logged and the next run id
				// is still processed.
				try {
					includeProfiles(zip, run);
				}
				catch (Exception e) {
					log.error(e);
				}
			}
			else {
				log.warn("Run not found for process %s : %s", processId, runId);
			}
		}
	}

	private void includeThreadDumps(FileConsumer zip, LocalRunInfo run) throws Exception {
		if (run.threadDumps != null) {
			File[] threadDumps = run.threadDumps.stream().map(run::toFile).toArray(File[]::new);
			for (File file : threadDumps) {
				zip.accept("log/" + file.getName(), file);
			}
		}
	}

	private void includeHeapDumps(FileConsumer zip, LocalRunInfo run) throws Exception {
		// Heap dumps for a run live under rootDir/hprof/<run id>, and only names ending in .hprof
		// are added.
		File dir = run.rootDir.toPath().resolve("hprof").resolve(run.id + "").toFile();
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.getName().endsWith(".hprof"))
						zip.accept("hprof/" + file.getName(), file);
				}
			}
		}
	}

	private void includeLogs(BugReportProcess req, FileConsumer zip, LocalRunInfo run) throws IOException {
		if (req.includeLogs()) {
			Path logs = run.toPath(run.getLogDir());
			if (logs.toFile().exists()) {
				// Matches log names of the form processId-<run id>-..., allowing leading zeros on
				// the run id; e.g. process web, run 7 matches web-007-out.log but not
				// web-17-out.log.
				Pattern pat = Pattern.compile(run.processId + "-0*" + run.id + "-.*");
				try (Stream<Path> files = Files.list(logs)) {
					files.filter(f -> pat.matcher(f.getFileName().toString()).matches())
						.forEach(ThrowingConsumer.of(p -> zip.accept("log/" + logs.relativize(p), p.toFile())));
				}
			}
		}
	}

	private void includeFiles(BugReportProcess req, FileConsumer zip, LocalRunInfo run) {
		// A HashSet, so an entry present in both the initial and updated lists is added once when
		// FileInfo equality treats the two as equal.
		Set<FileInfo> files = new HashSet<>();
		IncludeFiles filter = req.getIncludedFiles();
		if (filter.includeAll())
			files.addAll(run.initialFiles);
		if (filter.includeUpdated())
			files.addAll(run.updatedFiles);
		for (FileInfo file : files) {
			// Directories and the run's stdout and stderr are skipped, and .hprof files are kept
			// only when the request includes heap dumps; each file is added on its own so one
			// failure does not stop the rest.
			if (!file.isDir && isNotStdOutErr(run, file) && (!file.path.endsWith(".hprof") || req.includeHeapDumps())) {
				_try(() -> zip.accept(file.path, run.toPath(file).toFile()));
			}
		}
	}

	/**
	 * Runs one action and logs any exception instead of propagating it.
	 */
	private static void _try(ThrowingRunnable r) {
		try {
			r.run();
		}
		catch (Exception e) {
			log.error(e);
		}
	}

	private boolean isNotStdOutErr(LocalRunInfo run, FileInfo file) {
		return !file.path.equals(run.stdout.path) && !file.path.equals(run.stderr.path);
	}

	private void includeProfiles(FileConsumer zip, LocalRunInfo run) throws Exception {
		AsyncProfiler profiler = null;
		try {
			profiler = agent.getAsyncProfiler(false);
		}
		catch (Exception e) {
			// A failure to get the profiler is treated like having none: the report is produced
			// without profiles.
			if (log.isDebugEnabled())
				log.debug(e, "No profiler. Not including profiles in bug report");
		}
		if (profiler == null) {
			return;
		}

		// Each profile is written under profiles/<profile id>/ with its file names relative to the
		// profile directory.
		GetProfiles r = new GetProfiles("process", run.processId, run.id);
		for (FSProfileInfo p : profiler.getFSProfiles(r)) {
			for (String file : p.getFiles()) {
				zip.accept("profiles/" + p.getId() + "/" + file, p.getDir().resolve(file).toFile());
			}
		}
	}

}
