/*
 * Groups the SOA user commands under "user" by registering the list, show, add, setJSON, update
 * and delete subcommands, and enables interactive use.
 */
package com.dorsavia.psrv.cli.cmd.soa.user;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class SOAUserCmd extends Command {

  public SOAUserCmd() {
    super("user", true);

    setHelp("Manage SOA users");
    allowInteractive = true;
    addCommand(new SOAUserList());
    addCommand(new SOAUserShow());
    addCommand(new SOAUserAdd());
    addCommand(new SOAUserSetJSON());
    addCommand(new SOAUserUpdate());
    addCommand(new SOAUserDelete());
  }

}
