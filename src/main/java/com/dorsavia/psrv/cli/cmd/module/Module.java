/*
 * Top-level "module" command that holds the scan subcommand.
 */
package com.dorsavia.psrv.cli.cmd.module;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Module extends Command {

    public Module() {
        super("module", true);
        setHelp("Manage installed modules");
        allowInteractive=true;
        addCommand(new ScanModule());
    }
}
