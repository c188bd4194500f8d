/*
 * Groups the macro subcommands add, update, show, delete and run under a parent macro command that
 * also allows interactive use.
 */
package com.dorsavia.psrv.cli.cmd.env;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Macro extends Command {

    public Macro() {
        super("macro", true);
        allowInteractive = true;

        setHelp("Manage environment macros");

        // One class serves both add and update; the name passed in selects the URL it posts to.
        addCommand(new MacroAddUpdate("add"));
        addCommand(new MacroAddUpdate("update"));
        addCommand(new MacroShow());
        addCommand(new MacroDelete());
        addCommand(new MacroRun());
    }

}
