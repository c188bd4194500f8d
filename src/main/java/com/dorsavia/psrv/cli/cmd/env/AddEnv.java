/*
 * Creates an environment by posting to /api/envManager with the name as a query parameter and no
 * body.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class AddEnv extends Command
{
  /**
   * Package-private, so only classes in this package, such as Env, can construct it.
   */
  AddEnv()
  {
    super("add", false);
    addArgument("name");
    setHelp("Create a new environment");
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    String name = context.getArgument("name");
    // The body is null, so the name travels only in the query, e.g. /api/envManager?name=dev.
    clt.post("/api/envManager?name=" + name, null);
  }
}
