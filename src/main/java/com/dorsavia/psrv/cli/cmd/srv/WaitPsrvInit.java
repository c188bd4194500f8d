/*
 * Polls /api/getStatus about once a second until the boot section reports up, the timeout passes,
 * or boot problems appear. Unlike the other server commands it carries no ServerSafe annotation.
 */
package com.dorsavia.psrv.cli.cmd.srv;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.util.ParseUtils;

import java.util.List;
import java.util.Map;

public class WaitPsrvInit extends Command {

  public WaitPsrvInit() {
    super("wait", false);
    setHelp("Wait for PSRV initialization to finish");
    addOption(new SimpleOption("timeout").setHelp("Maximum time to wait"));
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    // Defaults to 30s; the text is turned into milliseconds by ParseUtils.parseDuration and added
    // to the current time to form the deadline.
    String timeout = context.getOption("timeout", "30s");
    long stop = System.currentTimeMillis() + ParseUtils.parseDuration(timeout);
    // If the deadline passes without up becoming true, the loop simply ends and the command
    // returns without printing anything.
    while(System.currentTimeMillis() < stop) {
      Map appStatus = clt.getJSON("/api/getStatus", Map.class);
      Map boot = (Map) appStatus.get("boot");
      Boolean up = (Boolean) boot.get("up");
      if(Boolean.TRUE.equals(up)) {
        println("PSRV is ready");
        break;
      }
      else {
        // Any reported problem ends the wait at once with an exception listing them; an empty list
        // means boot is still in progress, so polling continues.
        List<Map> problems = (List<Map>) boot.get("problems");
        if(problems.size() != 0)
          throw new IllegalStateException("Boot problems found: " + problems);
      }
      // Otherwise, just wait a bit
      Thread.sleep(1000);
    }
  }
}
