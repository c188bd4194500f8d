/*
 * Fetches one SOA user by login and prints it as JSON. The login argument is mandatory and is
 * mapped to the user's URL by Urls.SOA_USER. The GET response is read into a raw Map and echoed
 * back.
 */
package com.dorsavia.psrv.cli.cmd.soa.user;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

import java.util.Map;

@ServerSafe
public class SOAUserShow extends Command {

  public SOAUserShow() {
    super("show", false);

    setHelp("Show user detail in JSON format");
    addArgument("login").setOptional(false);
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();

    String login = context.getArgument("login");

    Map user = clt.getJSON(Urls.SOA_USER(login), Map.class);
    printJSON(user);
  }
}
