/*
 * Asks the server to find and remove unreferenced packages, modules and jars through
 * /api/pruneRepo, forwarding the options as the request body. When no only* flag is true, "all" is
 * added to that body. With dryRun or force it makes a single call. Otherwise it first runs a dry
 * run and prints the report. It then asks before posting again with force set.
 */
package com.dorsavia.psrv.cli.cmd.srv;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.util.HashMap;
import java.util.Map;

@ServerSafe
public class Prune extends Command {

  public Prune() {
    super("prune", false);

    setHelp("Find unreferenced entities and jar to reclaim disk space");

    addOption(new BoolOption("dryRun").setHelp("Simulate the cleanup"));

    addOption(new BoolOption("force").setHelp("Perform the cleanup"));

    addOption(new BoolOption("onlyJars").setHelp("Only find the unreferenced artifacts in the jars folder"));

    addOption(new BoolOption("onlyPackages").setHelp("Only find the unreferenced packages"));

    addOption(new BoolOption("onlyModules").setHelp("Only find the unreferenced modules in module-cache"));

    addOption(new BoolOption("scanCustomers").setHelp("If present, check customer distribution usage"));
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();

    Map<String, Object> options = context.getOptions();

    // Only option names starting with "only" that were actually given are checked; if none is true
    // (e.g. just -force), all becomes true and is sent to the server.
    boolean all = context.getOptions().keySet().stream()
      .filter(s -> s.startsWith("only"))
      .noneMatch(s -> context.getBool(s, false));
    if(all)
      options.put("all", true);

    boolean dryRun = context.getBool("dryRun", false);

    // force is tested by key presence rather than value, so giving the force option at all skips
    // the preview and the question.
    if(dryRun || options.containsKey("force")) {
      // simple execution

      String result = clt.postAndGetString("/api/pruneRepo", options);
      println(result);
    }
    else {
      // interactive execution

      String result = clt.postAndGetString("/api/pruneRepo", withTrue(options, "dryRun"));
      println(result);

      // The answer from getOrAskBool for force, shown with this question, decides whether the
      // second, forcing request is sent.
      if(context.getOrAskBool("force", "Do you want to proceed with the cleanup ?")) {
        result = clt.postAndGetString("/api/pruneRepo", withTrue(options, "force"));
        println(result);
      } else {
        println("Nothing to do.");
      }
    }
  }

  /**
   * Returns a copy of the options with the key set to true; copying keeps the dryRun flag added
   * for the preview out of the later force request.
   */
  private Map<String, Object> withTrue(Map<String, Object> orig, String key) {
    Map<String, Object> ret = new HashMap<>(orig);
    ret.put(key, true);
    return ret;
  }
}
