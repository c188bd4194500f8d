/*
 * Keeps heap dumps as files: each run gets a subdirectory of outDir named by its runId, dumps are
 * written there as .hprof files, and listing and deletion work in that same directory. Every
 * operation is wrapped in Promise.of. The diagnostic bean comes from an overridable method, which
 * here returns this JVM's own bean.
 */
package com.dorsavia.agent.heap.spi;

import com.dorsavia.agent.heap.HeapDumpInfo;
import com.dorsavia.agent.heap.HeapDumpService;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Dumps the heap of this JVM into outDir/&lt;runId&gt;/*.hprof.
 */
public class HeapDumpServiceInProcess implements HeapDumpService {
	private static final Log log = Logging.get(HeapDumpServiceInProcess.class);
	/**
	 * Used as the file name prefix when processId is null, and copied into every HeapDumpInfo.
	 */
	protected final String type;
	protected final File outDir;

	public HeapDumpServiceInProcess(String type, File outDir) {
		this.type = type;
		this.outDir = outDir;
	}

	/**
	 * Subclass hook; the default returns the platform bean of the running JVM.
	 */
	protected HotSpotDiagnosticMXBean getDiagnosticBean() throws IOException {
		return ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
	}

	@Override
	public Promise<HeapDumpInfo> generateHeapDump(String processId, int runId) {
		return Promise.of(() -> {
			File dir = new File(outDir, String.valueOf(runId));
			// The mkdirs result is ignored, so a run directory that already exists is fine.
			dir.mkdirs();
			// Name pattern <processId or type>-yyyyMMdd-HHmmss-SSS.hprof; the milliseconds keep
			// successive dumps apart unless two start in the same millisecond.
			String name = (processId == null ? type : processId) + "-"
					+ new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()) + ".hprof";
			File file = new File(dir, name).getAbsoluteFile();
			log.info("Dumping heap of %s %s into %s", type, processId, file);
			// live=true dumps only reachable objects. HotSpot refuses to overwrite an existing
			// output file.
			getDiagnosticBean().dumpHeap(file.getPath(), true);
			return toInfo(processId, runId, file);
		});
	}

	private HeapDumpInfo toInfo(String processId, int runId, File file) {
		HeapDumpInfo info = new HeapDumpInfo();
		info.type = type;
		info.processId = processId;
		info.runId = runId;
		// Only the bare file name is stored, which is the form deleteHeapDump resolves against the
		// run directory.
		info.path = file.getName();
		info.size = file.length();
		info.date = file.lastModified();
		return info;
	}

	@Override
	public Promise<Collection<HeapDumpInfo>> getHeapDumpInfo(String processId, int runId) {
		return Promise.of(() -> {
			Collection<HeapDumpInfo> list = new ArrayList<>();
			// listFiles returns null when the run directory does not exist, which yields an empty
			// list.
			File[] files = new File(outDir, String.valueOf(runId)).listFiles((d, n) -> n.endsWith(".hprof"));
			if (files != null) {
				for (File f : files) {
					list.add(toInfo(processId, runId, f));
				}
			}
			return list;
		});
	}

	@Override
	public Promise<Boolean> deleteHeapDump(String processId, int runId, String path) {
		// Only the file name is kept, so the path cannot leave the run's dump directory.
		return Promise.of(() -> new File(new File(outDir, String.valueOf(runId)),
				Paths.get(path).getFileName().toString()).delete());
	}
}
