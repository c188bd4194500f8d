/*
 * Checks out a customer environment into a local one by posting to /api/envManager/checkOut.
 * customerId, src and dest go in as query parameters, the three boolean flags are added through
 * URLUtil.appendUrl, and no body is sent.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.URLUtil;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

@ServerSafe
public class CheckoutCustEnv extends Command
{
  CheckoutCustEnv()
  {
    super("checkout", false);
    addArgument("customerId");
    addArgument("src");
    addArgument("dest");
    addOption(new BoolOption("resetAdminPassword").setHelp("Reset admin password with password = admin"));
    addOption(new BoolOption("ignoreHosts").setHelp("do not create hosts found in bug report"));
    addOption(new BoolOption("ignoreFailover").setHelp("Ignore failover during checkout"));
    setHelp("Checkout given customer environment to a local environment");
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();

    String customerId = context.getArgument("customerId");
    String src = context.getArgument("src");
    String dest = context.getArgument("dest");

    // The dest argument is sent under the parameter name dst; for example, customerId C1, src prod
    // and dest local give /api/envManager/checkOut?customerId=C1&src=prod&dst=local.
    String url = "/api/envManager/checkOut?customerId=" + customerId + "&src=" + src + "&dst=" + dest;
    // Each flag goes through URLUtil.appendUrl with a default of false, and each call takes the
    // URL returned by the previous one, so dropping an assignment would lose that flag.
    url = URLUtil.appendUrl(url, context, "resetAdminPassword", false);
    url = URLUtil.appendUrl(url, context, "ignoreHosts", false);
    url = URLUtil.appendUrl(url, context, "ignoreFailover", false);

    clt.post(url, null);
  }
}
