/*
 * Uploads a local server jar and can activate it. The path argument is resolved through
 * CLISandBoxedFiles and checked before use. The file is then posted to /api/uploadPsrvJar. With
 * -reboot, the server is then rebooted with that jar's file name given as the version.
 */
package com.dorsavia.psrv.cli.cmd.srv;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;

import java.io.File;
import java.net.URLEncoder;

@ServerSafe
public class UploadPsrvJar extends Command {
  public UploadPsrvJar() {
    super("uploadPsrvJar", false);

    addArgument("jar");

    addOption(new BoolOption("reboot").setHelp("Sets the uploaded version as active and reboots the PSRV."));
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    File jar = CLISandBoxedFiles.file(this, context.getArgument("jar"));
    // Rejects directories, missing paths and names not ending in .jar, compared
    // case-insensitively, so Psrv.JAR passes.
    if(!jar.isFile() || !jar.getName().toLowerCase().endsWith(".jar"))
      throw new IllegalArgumentException("Invalid file");

    // Only the file's base name is sent, URL-encoded as UTF-8; the reboot request below passes the
    // same encoded name as the version.
    clt.postFile("/api/uploadPsrvJar?fileName=" + URLEncoder.encode(jar.getName(), "UTF-8"), jar);

    if(context.getBool("reboot", false))
      clt.post("/api/rebootWithVersion?version=" + URLEncoder.encode(jar.getName(), "UTF-8"), null);
  }
}
