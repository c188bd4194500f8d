/*
 * Builds the "env" command group: it registers each environment subcommand, including the host and
 * calendar groups, and allows interactive use. It holds no logic of its own.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.env.host.Host;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Env extends Command
{
  public Env()
  {
    super("env", true);
    setHelp("Manage environment");
    allowInteractive = true;
    // Several subcommands added here, such as AddEnv, Color and CopyEnv, have package-private
    // constructors, so this group must stay in their package.
    addCommand(new SetEnv());
    addCommand(new GetEnv());
    addCommand(new AddEnv());
    addCommand(new Color());
    addCommand(new RenewKeys());
    addCommand(new DeleteEnv());
    addCommand(new ImportBR());
    addCommand(new ListEnvs());
    addCommand(new SwitchEnv());
    addCommand(new CopyEnv());
    addCommand(new DownloadEnv());
    addCommand(new CheckoutCustEnv());
    addCommand(new Host());
    addCommand(new Settings());
    addCommand(new EnvInfoCmd());
    addCommand(new CalendarCmd());
    addCommand(new GenScript());
    addCommand(new Mark());
    addCommand(new Macro());
  }
}
