/*
 * Triggers a server reboot by posting an empty body to /api/rebootWithVersion; no version
 * parameter is sent and nothing is printed.
 */
package com.dorsavia.psrv.cli.cmd.srv;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class Reboot extends Command {

  public Reboot() {
    super("reboot", false);
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    clt.post("/api/rebootWithVersion", "");
  }
}
