/*
 * Uploads a service pack by resolving the path argument through CLISandBoxedFiles and posting the
 * resulting file to /api/repository/uploadServicePack.
 */
package com.dorsavia.psrv.cli.cmd.distrib;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.io.File;

@ServerSafe
public class UploadServicePack extends Command
{
  public UploadServicePack()
  {
    super("upload", false);
    addArgument("pathToServicePack");
    setHelp("Upload a service pack");
  }

  @Override
  protected void selfExecute(ParseContext context) throws Exception
  {
    SimpleClient clt = PsrvClient.get(this).newHttpClient();
    // The argument goes through CLISandBoxedFiles rather than straight into a File, so reading it
    // follows whatever rules that class applies to this command.
    File spk = CLISandBoxedFiles.file(this, context.getArgument("pathToServicePack"));

    clt.postFile("/api/repository/uploadServicePack", spk);
  }
}
