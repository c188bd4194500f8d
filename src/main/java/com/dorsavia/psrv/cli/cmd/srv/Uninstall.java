/*
 * Asks the server to uninstall the current distribution through /api/boot/uninstallDistribution.
 * It can optionally name the distribution version to install in its place.
 */
package com.dorsavia.psrv.cli.cmd.srv;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

@ServerSafe
public class Uninstall extends Command {

  public Uninstall() {
    super("uninstall", false);
    setHelp("Uninstall distribution (emergency action when PSRV cannot boot)");
    addOption(new SimpleOption("nextVersion").setHelp("Distribution version to install in place of the current distribution"));
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    String url = "/api/boot/uninstallDistribution";
    String version = (String) context.getOption("nextVersion");
    // When nextVersion is given it goes into the query string; the same options map, including
    // that value, is also posted as the request body.
    if(version != null)
      url += "?nextVersion=" + version;
    clt.post(url, context.getOptions());
  }
}
