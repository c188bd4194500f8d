/*
 * Lists the entries of a process's "run" directory, or of a subdirectory of it, for a remote
 * request, and does the work inside Promise.of. The process path comes from the agent, and
 * directory names get a trailing slash.
 */
package com.dorsavia.agent;

import com.dorsavia.agent.files.ListFiles;
import com.dorsavia.agent.files.ListFilesResult;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.zip.FileUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

public class ListFilesRequestHandler {
  private static final Log log = Logging.get(ListFilesRequestHandler.class);

  private final Agent agent;

  public ListFilesRequestHandler(Agent agent) {
    this.agent = agent;
  }

  public com.dorsavia.fmk2.util.Promise<ListFilesResult> exec(ListFiles req) {
    return Promise.of(() -> {
      ArrayList<String> list = new ArrayList<>();
      Path run = agent.getProcessPath(req.processId).resolve("run");
      if(req.dir!=null){
        // The requested dir is resolved against run and is rejected unless FileUtil.isUnder
        // reports that it still lies under run.
        if(!FileUtil.isUnder(run.resolve(req.dir),run)){
          throw new IllegalArgumentException("Invalid dir");
        }
        run = run.resolve(req.dir);
      }
      log.info("Remotely listing files of %s", run);
      // listFiles returns null when the path is not a readable directory, and that case is
      // reported as "Directory does not exist". For example, subdirectory "conf" is listed as
      // "conf/" and file "a.log" as "a.log".
      File[] ls = run.toFile().listFiles();
      if(ls!=null){
        for (File file : ls) {
          if(file.isDirectory()){
            list.add(file.getName()+"/");
          }else {
            list.add(file.getName());
          }
        }
        return new ListFilesResult(list);
      }else {
        throw new IllegalArgumentException("Directory does not exist");
      }
    });
  }
}
