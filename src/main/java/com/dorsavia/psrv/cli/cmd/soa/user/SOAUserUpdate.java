/*
 * Updates an existing SOA user from options only. Fields from UpdateUser, free properties and a
 * clearAuthentication flag are gathered into the options map. That map is posted as JSON to the
 * user's own URL, and the server's reply is printed.
 */
package com.dorsavia.psrv.cli.cmd.soa.user;

import com.dorsavia.psrv.api.UpdateUser;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;
import com.dorsavia.psrv.cli.tool.opt.PropertyOption;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class SOAUserUpdate extends Command {

  /**
   * Option name for the flag that asks the server to reset the user's authentication property to
   * null; it travels in the request body like every other option.
   */
  public static String CLEAR_AUTHENTICATION = "clearAuthentication";

  public SOAUserUpdate() {
    super("update", false);

    OptionHelper.addOptions(this, UpdateUser.class);
    addOption(new PropertyOption());
    addOption(new BoolOption(CLEAR_AUTHENTICATION).setHelp("Reset authentication property to null"));

    setHelp("Update a SOA user.\n\n" +
            "Example:\n\n" +
            "  soa user update -login joe -addGroups Trader");
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    // Positional arguments are rejected with a usage error, so the target login has to be passed
    // as the -login option.
    if(context.hasArguments())
      throw new InvalidUsageException(this);

    SimpleClient clt = PsrvClient.get(this).newHttpClient();

    // The login option both selects the URL and stays in the posted body alongside the fields to
    // change, e.g. -login joe -addGroups Trader.
    printJSON(clt.postJSON(Urls.SOA_USER((String) context.getOption("login")), context.getOptions()));
  }
}
