/*
 * Groups the commands that act on the server itself under "server", registering settings,
 * uninstall, jar upload, reboot, wait and prune, with interactive use enabled.
 */
package com.dorsavia.psrv.cli.cmd.srv;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Server extends Command {

  private static final Log log = Logging.get(Server.class);

  public Server() {
    super("server", true);
    allowInteractive = true;
    setHelp("Allow to operate on the PSRV itself (e.g. Server settings)");

    addCommand(new PsrvSettings());
    addCommand(new Uninstall());
    addCommand(new UploadPsrvJar());
    addCommand(new Reboot());
    addCommand(new WaitPsrvInit());
    addCommand(new Prune());
  }
}
