/*
 * Implements @echo, marked ServerSafe, which sets command echoing on the enclosing context. Only
 * the value on, in any letter case, enables echoing; off or any other value disables it.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

/**
 * Turns printing of the executed commands on or off.
 *
 */
@ServerSafe
public class EchoPragma extends Command {

    public EchoPragma() {
        super("@echo", false);
        addArgument("<on|off>").setOptional(true);
        setHelp("Activate printing of the executed commands by calling @echo <on|off>");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        boolean on = "on".equalsIgnoreCase(context.getArgument("<on|off>"));
        context.getParent().setEcho(on);
    }

}
