/*
 * Runs one change-request operation, the one passed to the constructor, against a distribution. It
 * builds a URL from the distributionId argument and the optional release, then posts an
 * OperationChangeRequests body carrying the operation, the strict flag, the ids and the reason.
 * Only the instance named mergeChangeRequests decodes the reply, as a MergeChangeRequestsResult,
 * and prints its version; the other operations print nothing.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.psrv.api.MergeChangeRequestsResult;
import com.dorsavia.psrv.api.OperationChangeRequests;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.Development;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.ListOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.util.StringUtils;

@ServerSafe
@Development
public class OperationChangeRequestsCmd extends Command
{
  /**
   * Fixed at construction and copied into every request body this command sends.
   */
  private final OperationChangeRequests.Operation operation;

  public OperationChangeRequestsCmd(OperationChangeRequests.Operation op)
  {
    // The name is the operation's string form followed by "ChangeRequests"; for example "merge"
    // gives "mergeChangeRequests", the name selfExecute checks.
    super(op + "ChangeRequests", false);
    this.operation = op;
    setHelp(StringUtils.capitalize(op.name()) + " one or several change requests");
    addArgument("distributionId");
    addOption(new SimpleOption("release", "VERSION").setHelp("Specify which release is concerned"));
    addOption(new ListOption("id", "CHANGE ID").setHelp("Pass the IDs of requests that need to be merged"));
    addOption(new BoolOption("strict").setHelp("Raise an error if CR does not exist in release"));
    addOption(new SimpleOption("reason").setHelp("When disabling a CR, indicates the reason"));
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();

    String url = "/api/distribution/changeRequests/" + context.getArgument("distributionId");
    String release = (String) context.getOption("release");

    // Without --release the URL ends at the distribution id, e.g.
    // /api/distribution/changeRequests/D1; with --release 2.0 it becomes
    // /api/distribution/changeRequests/D1/2.0.
    if (release != null)
      url += "/" + release;

    OperationChangeRequests req = new OperationChangeRequests();
    req.operation = operation;
    req.strict = context.getBool("strict", false);
    req.changeRequestIds = context.getList("id");
    req.reason = (String) context.getOption("reason");

    String res = clt.postAndGetString(url, req);

    // The test uses the command name, which the constructor derived from the operation, so only
    // the merge reply is parsed and every other response string is dropped.
    if (getName().equals("mergeChangeRequests"))
    {
      ObjectMapper objectMapper = new ObjectMapper();
      MergeChangeRequestsResult mergeResult = objectMapper.readValue(res, MergeChangeRequestsResult.class);
      println(mergeResult.version);
    }
  }
}
