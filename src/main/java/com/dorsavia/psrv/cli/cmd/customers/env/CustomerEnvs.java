/*
 * Parent command "env" holding only the overwrite subcommand, built without the deprecated syntax
 * so the customer comes from the selection.
 */
package com.dorsavia.psrv.cli.cmd.customers.env;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class CustomerEnvs extends Command {
    public CustomerEnvs() {
        super("env", true);
        allowInteractive = true;
        addCommand(new OverwriteEnv(false));
    }
}
