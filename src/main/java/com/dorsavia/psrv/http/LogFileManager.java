/*
 * Locates and reads process output files kept in one root directory. A run's stdout and stderr
 * files are found by file name: first by the prefix plus "r", the run id and "-", then by the
 * run's start time loaded from RunInfoManager. getOutput serves either of those, or an explicit
 * absolute file under root, as a file slice. purge removes old files from root.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.agent.common.PurgeUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.fileslice.FileSlice;
import com.dorsavia.soa.fileslice.FileSliceUtil;
import com.dorsavia.soa.fileslice.GetFileSlice;
import com.dorsavia.soa.fileslice.impl.CfgFileSlice;
import com.dorsavia.soa.spi.ProcessRun;
import com.dorsavia.soa.util.RunInfoManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LogFileManager {

	private static final Log log = Logging.get(LogFileManager.class);

	private final File root;
	private final RunInfoManager runs;
	/**
	 * Put in front of every name searched by resolveFiles(int, String); set through setFilePrefix.
	 */
	private String prefix;

	public LogFileManager(File root, RunInfoManager runs) {
		this.root = root;
		this.runs = runs;
	}

	public void setFilePrefix(String prefix) {
		this.prefix = prefix;
	}

	public FileSlice getOutput(GetFileSlice req) throws IOException {
		String fileName = req.getFileName();
		File file;

        // Matched case-insensitively, e.g. "stdout" reads the .log file of the request's run.
        switch (fileName.toUpperCase()) {
            case "STDOUT": file = resolveFile(req.getRunId(), ".log"); break;
            case "STDERR": file = resolveFile(req.getRunId(), ".err"); break;
            default: {
            	Path path = Paths.get(req.getFileName());
            	// Any other name must be an absolute path under root, otherwise a RuntimeException
            	// is thrown.
            	checkPath(path, root.toPath());
				file = path.toFile();
            }
        }
        
        // A missing stdout or stderr file gives a text slice that explains why, instead of an
        // error.
        if (file == null) {
			return new CfgFileSlice(FileSliceUtil.constant(fileName
					+ " not available.\n\nDid you use -DredirectOutput=false to disable redirection ?", -1, req));
		}
        
        return new CfgFileSlice(FileSliceUtil.read(file, -1, req));
    }

    public void purge(int days) {
		PurgeUtil.purgeDir(root, days, log);
	}

	static void checkPath(Path path, Path processDir) {
		if (!path.isAbsolute())
			throw new RuntimeException("Invalid path (not absolute): " + path);
		// Normalizing first means /root/a/../../x is checked as /x and rejected.
		if (!path.normalize().startsWith(processDir))
			throw new RuntimeException("Invalid path (not under root dir): " + path);
	}

	public File resolveFile(int runId, String suffix) {
		Collection<File> files = resolveFiles(runId, suffix);
		// When several files match, the first one in sorted order is returned.
		return files.isEmpty() ? null : files.iterator().next();
	}

	public Collection<File> resolveFiles(int runId, String suffix) {
		return resolveFiles(prefix, runId, suffix);
	}

    public Collection<File> resolveFiles(String prefix, int runId, String suffix) {
    	Collection<File> files = Collections.emptyList();
    	// A run id of zero or below matches nothing and gives an empty collection.
    	if (runId > 0) {
    		// Example: prefix "p-", run 42 and suffix ".log" match every p-r42-*.log file.
    		files = findAll(prefix + "r" + runId + "-", suffix);
    		if (files.isEmpty()) {
    			try {
    				// fall back to files named after the run start date
    				ProcessRun run = runs.load(runId);
    				// The second pattern is the prefix followed by the start time as
    				// yyyyMMdd-HHmm, formatted in the JVM's default time zone.
    				String date = new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date(run.getStartTime()));
    				files = findAll(prefix + date, suffix);
    			} catch (Exception e) {
    				if (log.isDebugEnabled())
    					log.debug(e);
    			}
    		}
    	}
		return files;
	}

    private List<File> findAll(String prefix, String suffix) {
		// A null prefix matches any name with the suffix. listFiles returns null when root is not
		// a readable directory, which gives an empty list.
		File[] files = root.listFiles(f -> f.getName().endsWith(suffix) && (prefix == null || f.getName().startsWith(prefix)));
		if (files == null) return Collections.emptyList();
		return Stream.of(files).sorted().collect(Collectors.toList());
	}
}
