/*
 * Implements exec, marked ServerSafe, which runs a script file as a sequence of CLI commands. The
 * file, resolved through CLISandBoxedFiles, must be an existing regular file. Its reader becomes
 * the standard input of a new child ParseContext that parent.interactiveLoop consumes. A failing
 * status is passed on only when the calling context itself breaks on error.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ExitCodes;
import com.dorsavia.psrv.cli.tool.ExitException;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Execute a PSRV-CLI script. 
 *
 */
@ServerSafe
public class Exec extends Command {

    public Exec() {
        super("exec", false);
        addArgument("script");
        setHelp("Execute a Psrv Cli Script (.pcs)");
    }

    @Override
    protected void selfExecute(ParseContext context) throws Exception {
        File file = CLISandBoxedFiles.file (this, context.getArgument("script"));
        if (file.exists() && file.isFile()) {
            try (FileReader fr = new FileReader(file);
                 BufferedReader in = new BufferedReader(fr)) {
                
                // create a new execution context under the one exec runs in, so it inherits echo
                ParseContext ctx = parent.createExecContext(context.getParent());
                // The script context always has break-on-error set; interactiveLoop returns the
                // resulting exit status.
                ctx.setBreakOnError(true);
                ctx.setStdIn(in);                

                // run
                int exitStatus = parent.interactiveLoop(ctx);
                // A non-OK status is rethrown as ExitException, so an enclosing script that breaks
                // on error stops too; otherwise the status is dropped.
                if (exitStatus != ExitCodes.EX_OK && context.isBreakOnError()) {
                    throw new ExitException (exitStatus);
                }
            }
        } else {
            throw new InvalidUsageException(this, "Not a file.");
        }
    }
    
}
