/*
 * Sets a build number in Jira tickets. Options declared from SetBuild are parsed back into a
 * SetBuild, which is both folded into the request path and posted as the body to
 * setBuildInTickets; nothing is printed.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.api.SetBuild;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;

public class SetBuildInTickets extends Command
{
  public SetBuildInTickets()
  {
    super("setBuild", false);
    setHelp("Sets a build number in some Jira tickets");
    // Declaring options from SetBuild keeps them in step with what OptionHelper.parse reads into
    // SetBuild in selfExecute.
    OptionHelper.addOptions(this, SetBuild.class);
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();

    SetBuild req = OptionHelper.parse(context, SetBuild.class);

    String path = OptionHelper.appendURL("/api/distribution/setBuildInTickets", req);
    clt.post(path, req);
  }
}
