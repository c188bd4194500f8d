/*
 * Sets the current environment's display color. It reads the whole info map from /api/envInfo,
 * replaces its color entry and posts the full map back as JSON to /api/envManager/edit.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.Map;

@ServerSafe
public class Color extends Command
{
  Color()
  {
    super("color", false);
    setHelp("Set environment display color");
    addArgument("color");
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    String color = context.getArgument("color");

    // Fetching first means the posted map carries every other field exactly as read, with only
    // color changed.
    Map<String, Object> data = clt.getMap("/api/envInfo");

    data.put("color", color);
    clt.postJSON("/api/envManager/edit", data);
  }
}
