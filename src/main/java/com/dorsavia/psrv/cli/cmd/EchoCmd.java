/*
 * Implements echo, marked ServerSafe: it prints its arguments joined by single spaces, or an empty
 * line when none are given.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

/**
 * Same as the unix echo command
 */
@ServerSafe
public class EchoCmd extends Command {

    public EchoCmd() {
        super("echo", false);
        addArgument("argument").setRepeatable(true).setOptional(true);
        setHelp("Print arguments on stdout");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        println(String.join(" ", context.getArguments()));
    }

}
