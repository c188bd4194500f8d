/*
 * Reads or changes server settings at /api/settings. With no arguments it prints the raw GET
 * response. With property=value arguments it fetches the current settings, merges the parsed pairs
 * over them, and posts the whole map back. Settings that were not named are therefore resent
 * unchanged.
 */
package com.dorsavia.psrv.cli.cmd.srv;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.ConfigCommands;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.HashMap;
import java.util.Map;

@ServerSafe
public class PsrvSettings extends Command {

  PsrvSettings() {
    super("settings", false);
    setHelp("Get or set server settings");

    addArgument("property=value").setOptional(true).setRepeatable(true);
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    
    String url = "/api/settings";

    if (context.getArgumentCount() > 0) {
    	Map<String,String> settings = clt.getJSON(url, Map.class);
        // Parsed pairs overwrite existing keys; e.g. current {a=1, b=2} with argument b=3 posts
        // {a=1, b=3}.
        Map<String,String> data = new HashMap(ConfigCommands.parseKeyValues(this, context.getArguments()));
        settings.putAll(data);
        clt.postJSON(url, settings);      
    } else {
      println(clt.get(url));
    }
  }
}
