/*
 * Adds local bookkeeping to RunInfo for one run of a process. init creates the run and log
 * directories, names the stdout and stderr files, and snapshots every path under the run
 * directory. onStop records the exit status and the final status. refresh rebuilds updatedFiles
 * from three sources: new files under the run directory, matching non-empty log files and thread
 * dumps. persist and read store the object as JSON with a shared Jackson mapper. refresh relies on
 * runDir, rootDir, the log dir and initialFiles, which init sets or read restores.
 */
package com.dorsavia.agent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.agent.cmd.dto.FileInfo;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.zip.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LocalRunInfo extends RunInfo {
  final static ObjectMapper JSON = new ObjectMapper();

  private final static Log log = Logging.get(LocalRunInfo.class);

  public LocalRunInfo() {
  }

  /**
   * Only acts while running, so a second call is ignored. An explicit stop gives stopped.
   * Otherwise exit values 0, 13 and -1 count as down and any other value as error, so exit 1 gives
   * error. Failures in refresh are logged and not thrown.
   */
  public void onStop(Instant instant, boolean stopped, int exitValue) {
    if(running){
      this.exitStatus = exitValue;
      running = false;
      stop = Date.from(instant);
      if(stopped) {
        status = EProcessStatus.stopped;
      } else {
        if(exitValue==0 || exitValue==13 || exitValue==-1){
          status = EProcessStatus.down;
        }else {
          status = EProcessStatus.error;
        }
      }
      try {
        refresh();
      } catch (IOException e) {
        log.error(e, e);
      }
    }
  }

  public void writeThreadDump(ThrowingConsumer<OutputStream> outConsumer) {
    try {
      // For run id 7 with two earlier dumps the name is "007-dumpthread-002.tdump", placed next to
      // the stdout file. On an IOException the error is logged and the dump is not added to
      // threadDumps.
      String fileName = String.format("%03d-dumpthread-%03d.tdump", this.id, threadDumps.size());
      Path dump = toPath(this.stdout).resolveSibling(fileName);
      try(OutputStream out = Files.newOutputStream(dump)) {
        outConsumer.accept(out);
      }
      threadDumps.add(relativize(dump));
    } catch (IOException e){
      log.error("Error while writing thread dump processId=%s runId=%d", this.processId, this.id);
    }
  }

  public static void persist(LocalRunInfo runInfo, File dir) throws IOException {
    JSON.writeValue(new File(dir, "run-"+runInfo.id+".json"), runInfo);
  }

  public void refresh() throws IOException {
    boolean relativeRunDir = FileUtil.isUnder(runDir.toPath(), rootDir.toPath());
    try(Stream<Path> stream = Files.walk(runDir.toPath())) {
      // updatedFiles is replaced on each call rather than appended to, so repeated refreshes do
      // not pile up entries.
      updatedFiles = stream
      .map(f->relativeRunDir ? relativize(f) : relativizeNormalizingCustomRunDir(f))
      .filter(this::isUpdated)
      .collect(Collectors.toList());
    }

    FileInfo logDir = getLogDir();
    Path logs = toPath(logDir);
    // For process "web" and run 7 this matches "web-007-stdout-..." because the leading zeros
    // added by init are covered by 0*.
    Pattern pat = Pattern.compile(processId + "-0*" + id + "-.*");
    try(Stream<Path> files = Files.list(logs)) {
      files.filter(f->pat.matcher(f.getFileName().toString()).matches())
      .map(f->logDir.absolute ? absolute(f.toFile()) : relativize(f))
      .filter(f->f.size>0)
      .forEach(updatedFiles::add);
    }

    for(FileInfo threadDump : threadDumps) {
      updatedFiles.add(threadDump.refresh(this));
    }

  }

  private boolean isUpdated(FileInfo info) {
    // A path counts as updated only if it still exists and was absent from the snapshot taken by
    // init, compared through FileInfo equality.
    return
      info.toFile(this).exists()
        &&
        !initialFiles.contains(info)
        ;
  }
  /**
   * Builds a running LocalRunInfo and snapshots the existing files so that refresh can later
   * report what the run created.
   */
  public static LocalRunInfo init(
      Instant instant,
      String processId,
      String hostId,
      File rootDir,
      File optionalLogDir,
      int runId,
      File runDir
    ) throws IOException {
    LocalRunInfo r = new LocalRunInfo();
    r.id = runId;
    r.hostId = hostId;
    r.processId = processId;
    r.start = Date.from(instant);
    r.runDir = r.absolute(runDir);
    r.rootDir = r.absolute(rootDir);
    r.running = true;
    // The run directory must exist before Files.walk below, which fails on a missing start path.
    Files.createDirectories(runDir.toPath());
    // The prefix looks like "web-007-", and the date looks like "20240102-1530-45"-style text from
    // yyyyMMdd-HHmm-ss.
    String prefix = String.format("%s-%03d-", processId, r.id);
    String date = new SimpleDateFormat("yyyyMMdd-HHmm-ss").format(r.start);
    File logDir = optionalLogDir!=null ? optionalLogDir : new File(rootDir, "log");
    File stdout = new File(logDir, prefix+"stderr-"+date+".log");
    File stderr = new File(logDir, prefix+"stdout-"+date+".log");

    // The local variable names are crossed, but r.stderr ends up on the file named "...stderr-..."
    // and r.stdout on "...stdout-...". With the default log dir these paths are stored relative;
    // with a custom dir they are stored absolute.
    if (optionalLogDir==null){
      r.stderr = r.relativize(stdout);
      r.stdout = r.relativize(stderr);
      r.setLogDir(r.relativize(new File(rootDir, "log")));
    } else {
      r.stderr = r.absolute(stdout);
      r.stdout = r.absolute(stderr);
      r.setLogDir(r.absolute(logDir));
    }

    Files.createDirectories(logDir.toPath());

    boolean runDirInRootDir = FileUtil.isUnder(r.runDir.toPath(), r.rootDir.toPath());

    // Files.walk includes its start path, so the run directory itself is in initialFiles and never
    // shows up as updated.
    try(Stream<Path> walk = Files.walk(r.runDir.toFile(r).toPath())) {
      r.initialFiles = walk
          .map(f->runDirInRootDir ? r.relativize(f) : r.relativizeNormalizingCustomRunDir(f))
          .collect(Collectors.toList());
    }
    return r;
  }

  public static LocalRunInfo read(File runFile) throws IOException {
    return JSON.readValue(runFile, LocalRunInfo.class);
  }
}
