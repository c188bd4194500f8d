/*
 * Maps a requested file name to a file in the run dir and streams it to a socket. STDOUT and
 * STDERR are resolved by regex against names of the form processId-runId-date-…, first limited to
 * the requested run and, when no name follows that layout, across all names starting with the
 * process id. The last name in sorted order is taken. Any other name is treated as a path relative
 * to the run dir and refused when it leaves that dir.
 */
package com.dorsavia.soa.impl.ibus.link.ctrl;

import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.spi.ProcessRun;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

/**
 * Logic to resolve file for remote control manager
 * 
 */
class RemoteFileManager {
  private static final Log log = Logging.get(RemoteFileManager.class);
  private final ProcessRun run;
  private final String processId;
  private final File runDir;

  RemoteFileManager(ProcessRun run, String processId, File runDir) {
    this.run = run;
    this.processId = processId;
    this.runDir = runDir;
  }

  void replyGetFile(Map msg, P2PSlaveSocket s) throws IOException {

    // The map carries runId as an Integer when present. When it is absent, zero or negative, the
    // current run's id is used if a run is known; otherwise the id stays non-positive.
    Integer runId = (Integer) msg.get("runId");
    int id = runId != null ? runId.intValue() : -1;
    if (id <= 0 && run != null) {
      id = run.getId();
    }

    File file = resolveFile((String) msg.get("fileName"), id);

    // try-with-resources closes the input stream after piping, even if piping fails.
    try (FileInputStream in = new FileInputStream(file)) {
      Files.pipe(in, s.getOutputStream(), true);
    }

  }

  File resolveFile(String fileName, int runId) {
    if (fileName.equals("STDOUT")) {
      // [^r]\.log needs a character other than r before .log, so app.log matches but stderr.log
      // does not. STDERR matches .err or stderr.log instead.
      return findLatest(runDir, "[^r]\\.log", runId);
    } else if (fileName.equals("STDERR")) {
      return findLatest(runDir, "(\\.err|stderr\\.log)", runId);
    } else {
      File file = new File(runDir, fileName);
      // only files below the run dir may be served
      Path root = runDir.toPath().toAbsolutePath().normalize();
      // Both paths are normalized, so .. segments are removed before the prefix test.
      // Path.startsWith compares whole elements, so a sibling such as run2 does not pass for root
      // run, and ../x is refused with null.
      if (!file.toPath().toAbsolutePath().normalize().startsWith(root)) {
        return null;
      }
      return file;
    }
  }

  private File findLatest(File dir, String suffix, int runId) {

    // Files tied to the requested run are tried first. Names that only carry the process prefix
    // are used when no run-numbered name exists.
    File[] file = findWithRunId(dir, suffix, runId);
    if (file == null || file.length == 0) {
      file = findWithoutRunId(dir, suffix);
    }
    if (file == null || file.length == 0) {
      throw new IllegalStateException("Can't resolve file with suffix " + suffix + " for process " + processId);
    } else {
      return latest(file);

    }

  }

  private File[] findWithRunId(File dir, String suffix, int runId) {
    // For processId P this matches names such as P-7-, then eight digits, a hyphen, anything, and
    // the suffix.
    String pattern = processId + "-\\d+-\\d{8}-.*" + suffix;
    File[] res = dir.listFiles(f -> f.getName().matches(pattern));
    if (log.isDebugEnabled()) {
      log.debug("Found %d file names with runId: %s", res == null ? 0 : res.length, pattern);
    }
    if (res != null && res.length > 0) {
      // String.replace swaps the literal text \d+, not a regex match. For runId 42 the pattern
      // becomes P-42-\d{8}-.* plus the suffix, and the \d{8} date part stays.
      String patternWithTargetRunId = pattern.replace("\\d+", Integer.toString(runId));
      res = dir.listFiles(f -> f.getName().matches(patternWithTargetRunId));
      if (log.isDebugEnabled()) {
        log.debug("Found %d files matching %s", res == null ? 0 : res.length, patternWithTargetRunId);
      }
      // If run-numbered names exist but none carries the requested id, the request fails rather
      // than falling back to other runs.
      if (res == null || res.length == 0) {
        throw new IllegalStateException("Unknown runId: " + runId);
      }
    }
    return res;
  }

  private File[] findWithoutRunId(File dir, String suffix) {
    String pat = processId + ".*" + suffix;
    // listFiles returns null when the dir can't be listed, and findLatest treats that like no
    // match.
    File[] res = dir.listFiles(f -> f.getName().matches(pat));
    if (log.isDebugEnabled()) {
      log.debug("Found %d files without run: %s", res == null ? 0 : res.length, pat);
    }
    return res;
  }

  private static File latest(File[] file) {
    // File objects sort by path name, so the greatest name wins. Within one run id the eight-digit
    // segment decides; across run ids the comparison is textual, so P-9-… sorts after P-10-….
    Arrays.sort(file);
    return file[file.length - 1];
  }

}
