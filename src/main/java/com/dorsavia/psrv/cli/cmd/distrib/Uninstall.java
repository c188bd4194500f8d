/*
 * Uninstalls a distribution by posting to the URL built for distId with "/uninstall" appended,
 * sending the parsed options as the body.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class Uninstall extends Command
{
  public Uninstall()
  {
    super("uninstall", false);
    addArgument("distId");
    setHelp("Uninstall a distribution");
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    String distId = context.getArgument("distId");

    String url = Urls.DISTRIB_INFO(distId);
    // The uninstall endpoint sits one path level below the URL that Urls.DISTRIB_INFO builds for
    // distId.
    url += "/uninstall";

    // Whatever options were parsed are posted as they are; this command declares none of its own.
    clt.post(url, context.getOptions());
  }
}
