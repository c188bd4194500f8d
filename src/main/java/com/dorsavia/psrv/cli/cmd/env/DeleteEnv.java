/*
 * Deletes an environment by sending a DELETE to the URL that Urls.MANAGE_ENV builds from the envId
 * argument.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class DeleteEnv extends Command
{
  /**
   * Public, unlike AddEnv or CopyEnv, so it can be constructed outside this package.
   */
  public DeleteEnv()
  {
    super("delete", false);
    addArgument("envId");
    setHelp("Delete an environment");
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    String envId = context.getArgument("envId");

    String url = Urls.MANAGE_ENV(envId);
    clt.delete(url);
  }
}
