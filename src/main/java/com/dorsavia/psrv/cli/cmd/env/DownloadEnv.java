/*
 * Downloads an environment as a bug-report zip in two steps. A GET to /api/envManager/export/{env}
 * returns a map holding a fileName and a url; that url is then opened and streamed into a file of
 * that name, placed under --outputDir when one is given.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.launchutils.Utils;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

public class DownloadEnv extends Command
{
  public DownloadEnv()
  {
    super("download", false);
    setHelp("Download an environment (in bug report zip format)");
    addOption(new SimpleOption("outputDir", "DIR").setHelp("Download in specified directory"));
    addArgument("env").setOptional(false);
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    // Read by position; env is the only argument, so index 0 is that argument.
    String name = context.getArgument(0);

    Map<String, Object> rep = clt.getMap("/api/envManager/export/" + name);

    String filename = (String) rep.get("fileName");
    String url = (String) rep.get("url");

    println("Downloading environment: " + name + " into " + filename);
    String outDir = (String) context.getOption("outputDir");
    // Both branches go through CLISandBoxedFiles; fileName env.zip with --outputDir out resolves
    // out and env.zip together, and without the option just env.zip.
    File out = outDir == null ? CLISandBoxedFiles.file(this, filename) : CLISandBoxedFiles.file(this, outDir, filename);

    try (InputStream in = clt.getAndOpen(url)) {
      // Files.newOutputStream with no options creates the file or truncates an existing one of the
      // same name; the input stream is closed by the try block.
      Utils.pipe(in, Files.newOutputStream(out.toPath()), true);
    }
  }
}
