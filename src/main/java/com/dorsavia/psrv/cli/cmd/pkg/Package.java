/*
 * Top-level "package" command that registers the package subcommands. It creates one
 * EnableDisablePackage per action, so "enable" and "disable" share one implementation and differ
 * only in the name they post.
 */
package com.dorsavia.psrv.cli.cmd.pkg;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Package extends Command {

    public Package() {
        super("package", true);
        setHelp("Manage packages");
        allowInteractive=true;
        addCommand(new Install());
        addCommand(new Uninstall());
        addCommand(new UninstallAll());
        addCommand(new Rename());
        addCommand(new GetModules());
        addCommand(new ReadConfig());
        addCommand(new ListPkg());
        addCommand(new EnableDisablePackage("enable", "Enable a package"));
        addCommand(new EnableDisablePackage("disable", "Disable a package"));
    }
}
