/*
 * Adds the agent's own heap dumps and recent log files to a bug report archive, writing each
 * through the FileConsumer under an hprof/ or log/ prefix. Heap dumps are added before logs, and
 * each part is skipped when the request does not ask for it.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.br.BugReportHelper;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.br.FileConsumer;

import java.io.File;
import java.util.concurrent.TimeUnit;

public final class GetBugReportAgent implements BugReportHelper {
	private static final long DAY = TimeUnit.DAYS.toMillis(1);
	private final Agent agent;

	public GetBugReportAgent(Agent agent) {
		this.agent = agent;
	}

	@Override
	public void genBugReport(BugReportProcess req, FileConsumer zip) throws Exception {
		if (req.includeHeapDumps())
			includeHeapDumps(zip);
		includeLogs(req, zip);
	}

	private void includeHeapDumps(FileConsumer zip) throws Exception {
		// The agent's heap dumps are read from the hprof/0 directory under its home.
		File dir = agent.opt.getHome().resolve("hprof").resolve("0").toFile();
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

	private void includeLogs(BugReportProcess req, FileConsumer zip) throws Exception {
		if (req.includeLogs()) {
			File[] files = agent.opt.getLogDir().listFiles();
			if (files != null) {
				for (File file : files) {
					// Only files modified within the last 24 hours are added; e.g. a file touched
					// 25 hours ago has an age of 90,000,000 ms, which is not below DAY.
					if (file.isFile() && System.currentTimeMillis() - file.lastModified() < DAY)
						zip.accept("log/" + file.getName(), file);
				}
			}
		}
	}

}
