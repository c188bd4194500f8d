/*
 * Asks the server to reload the Jira tickets of one release by posting to
 * /api/distribution/release/{distributionId}/{release}/tickets; nothing is printed.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.Development;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe @Development
public class SyncTickets extends Command
{
  public SyncTickets()
  {
    super("syncTickets", false);
    addArgument("distributionId");
    addArgument("release");
    setHelp("Reload the content of Jira tickets referenced in the release");
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    String release = context.getArgument("release");

    String url = "/api/distribution/release";
    // For example, distributionId D1 and release 3.2 give
    // /api/distribution/release/D1/3.2/tickets.
    url += "/" + context.getArgument("distributionId") + "/" + release + "/tickets";

    // The body is always the fixed string "[]"; no ticket list is read from the command line.
    clt.post(url, "[]");
  }
}
