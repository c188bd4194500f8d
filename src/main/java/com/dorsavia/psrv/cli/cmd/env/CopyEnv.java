/*
 * Copies an environment, sending no body in either case. With one argument it posts to
 * /api/envManager/copy?name=..., which the help text describes as copying into the active
 * environment; with a second argument it posts to /api/envManager/duplicate/{name}/{newEnvName}.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class CopyEnv extends Command
{
  CopyEnv()
  {
    super("copy", false);
    addArgument("name");
    // Marked optional, so getArguments may hold either one or two values.
    addArgument("newEnvName").setOptional(true);
    setHelp("Copy environment into active environment or another one.\n" +
            "The first argument is the name of the copied environment\n" +
            "The second argument is optional is the name of the new environment\n" +
            "If the target environment already exists it will be overwritten.");
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    String name = context.getArgument("name");
    String newEnvName = null;
    // The second argument is read only when exactly two were given; "copy prod" leaves newEnvName
    // null and takes the copy branch, while "copy prod test" duplicates into test.
    if (context.getArguments().size() == 2)
    {
      newEnvName = context.getArgument("newEnvName");
    }

    if (newEnvName != null)
    {
      clt.post("/api/envManager/duplicate/" + name + "/" + newEnvName, null);
    }
    else
    {
      clt.post("/api/envManager/copy?name=" + name, null);
    }
  }
}
