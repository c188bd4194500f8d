/*
 * Implements the "add" command that creates a SOA user. Options derived from AddUser, plus free
 * properties, are collected into the options map. An optional positional login is copied into that
 * map. The whole map is then posted as JSON to /api/soa/user, and the reply is printed.
 */
package com.dorsavia.psrv.cli.cmd.soa.user;

import com.dorsavia.psrv.api.AddUser;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;
import com.dorsavia.psrv.cli.tool.opt.PropertyOption;

@ServerSafe
public class SOAUserAdd extends Command {

  public SOAUserAdd() {
    super("add", false);

    OptionHelper.addOptions(this, AddUser.class);
    addOption(new PropertyOption());

    setHelp("Create a SOA user");

    addArgument("login").setOptional(true);

  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();

    // A positional login is written into the options under "login", so the request body carries it
    // the same way as a -login option.
    if(context.hasArguments()) {
      String login = context.getArgument("login");
      context.setOption("login", login);
    }

    printJSON(clt.postJSON("/api/soa/user", context.getOptions()));
  }
  
}
