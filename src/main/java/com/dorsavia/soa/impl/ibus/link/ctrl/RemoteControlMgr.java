/*
 * Serves files and run listings from a process's run dir to remote peers. Each accepted P2P socket
 * gets its own thread that reads one JSON request map. A GetFile request is then handed to
 * RemoteFileManager on a further thread. Failures in request handling are answered by writing the
 * stack trace to the socket and closing its output. Run listings are exposed through the /getRuns
 * JSON binding set up in the constructor, while bus handlers call getFilesForReport and getSlice
 * directly.
 */
package com.dorsavia.soa.impl.ibus.link.ctrl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.ThrowingFunction;
import com.dorsavia.fmk2.util.ThrowingRunnable;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.ibus.P2PSocketAcceptor;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.soa.fileslice.FS;
import com.dorsavia.soa.fileslice.FileSliceUtil;
import com.dorsavia.soa.fileslice.impl.CfgGetFileRequest;
import com.dorsavia.soa.impl.ibus.util.JsonRequestHandler;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.impl.proto.dto.ClientRuns;
import com.dorsavia.soa.impl.proto.dto.GetClientRuns;
import com.dorsavia.soa.spi.ProcessRun;
import com.dorsavia.soa.util.RunInfoManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Service to fetch files and run info from the run dir.
 *
 */
@Deprecated
public class RemoteControlMgr implements P2PSocketAcceptor {

  private static final Log log = Logging.get(RemoteControlMgr.class);
  private final File runDir;
  private final RunInfoManager runs;
  private final ProcessRun run;
  /**
   * Resolves and streams files for GetFile and getSlice, working on the same runDir that
   * getFilesForReport lists.
   */
  private final RemoteFileManager files;

  public RemoteControlMgr(String processId, ProcessRun run, File runDir, JsonRequestHandler json) {

    this.run = run;
    this.runDir = runDir;
    runs = new RunInfoManager(runDir.toPath(), processId, JsonUtils.MAPPER);
    files = new RemoteFileManager(run, processId, runDir);
    // The cast gives the getRuns method reference its target type for binding under /getRuns.
    json.bind("/getRuns", (ThrowingFunction<GetClientRuns, Promise>) this::getRuns);
  }

  @Override
  public void newSocket(P2PSlaveSocket s) {
    // One thread per socket keeps the blocking read of the request off the thread that delivered
    // the socket.
    new Thread("P2PSlaveSocket") {
      public void run() {
        processRequest(s);
      }
    }.start();
  }

  private void processRequest(P2PSlaveSocket s) {

    try {
      // The whole request is read as one JSON object into a raw Map; a malformed body throws and
      // is answered through replyWithStack.
      Map msg = new ObjectMapper().readValue(s.getInputStream(), Map.class);
      String req = (String) msg.get("request");

      // A missing request key leaves req null, and switching on a null String throws
      // NullPointerException, which is also answered with a stack trace. Only GetFile is served
      // and any other name is rejected.
      switch (req) {
      case "GetFile":
        replyAsync(s, "GetFile", () -> files.replyGetFile(msg, s));
        break;
      default:
        throw new IllegalArgumentException("Invalid request: " + req);

      }
    } catch (Exception e) {
      replyWithStack(e, s);
    }
  }

  /**
   * Exceptions from r are logged and returned to the peer as a stack trace on the worker thread,
   * so they never reach the caller.
   */
  private void replyAsync(P2PSlaveSocket s, String reqName, ThrowingRunnable r) {
    // process in its own thread so that the network thread is not blocked

    new Thread(() -> {
      try {
        r.run();
      } catch (Exception e) {
        log.error(e);
        replyWithStack(e, s);
      }

    }, reqName).start();
  }

  /**
   * get the runs found in run dir, at most req.maxHits
   */
  private Promise<ClientRuns> getRuns(GetClientRuns req) {
    // Copies at most req.maxHits runs into a ClientRuns synchronously, so the returned promise is
    // already resolved.
    ClientRuns result = new ClientRuns();

    Collection<ProcessRun> r = runs.getRuns(req.maxHits);
    r.forEach(result::add);
    return Promise.resolvedPromise(result);
  }

  private void replyWithStack(Exception e, P2PSlaveSocket s) {
    log.error(e);
    // The trace is flushed before the output is closed, so the peer reads the full text up to end
    // of stream.
    PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream()));
    e.printStackTrace(out);
    out.flush();
    Close.close(s.getOutputStream());
  }

  public List<String> getFilesForReport() {
    // names of files in run dir carrying today's date
    String today = new SimpleDateFormat("-yyyyMMdd-").format(new Date());
    try (Stream<Path> s = Files.list(runDir.toPath())) {
      return s.map(p -> p.getFileName().toString()).filter(p -> p.contains(today)).collect(Collectors.toList());

    } catch (IOException e) {
      // A missing or unreadable run dir yields an empty list instead of an error.
      log.error(e);
      return Collections.emptyList();
    }

  }

  /**
   * get file slice (e.g. log files)
   */
  public Config getSlice(CfgGetFileRequest req) throws IOException {
    // A run id of zero or less falls back to the current run's id.
    int runId = req.getRunId() > 0 ? req.getRunId() : run.getId();
    File file = files.resolveFile(req.getFileName(), runId);
    // resolveFile returns null for names that leave the run dir, which is answered as a File not
    // found slice; unresolvable STDOUT or STDERR names throw IllegalStateException instead.
    if (file != null) {
      return FileSliceUtil.read(file, runId, req);
    }
    return req.createResponse(FS.FileSlice.DATA, "File not found").toConfig();
  }

}
