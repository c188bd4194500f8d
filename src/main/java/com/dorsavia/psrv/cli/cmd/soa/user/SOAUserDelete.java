/*
 * Deletes a SOA user. The login argument is turned into that user's resource URL by Urls.SOA_USER,
 * and an HTTP DELETE is sent to it; nothing is printed afterwards.
 */
package com.dorsavia.psrv.cli.cmd.soa.user;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class SOAUserDelete extends Command {

  public SOAUserDelete() {
    super("delete", false);

    addArgument("login");

    setHelp("Delete a SOA user");
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();

    clt.delete(Urls.SOA_USER(context.getArgument("login")));
  }

}
