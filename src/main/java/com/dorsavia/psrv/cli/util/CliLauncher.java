/*
 * Runs PsrvClient commands on demand: init builds the client for a home directory with a fresh IO
 * context, and each eval creates a new execution context, redirects stdout to the caller's stream
 * and evaluates the argument list.
 */
package com.dorsavia.psrv.cli.util;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.tool.IOContext;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Objects;

public class CliLauncher {
    private PsrvClient cli;

    public void init(File home) {
        cli = new PsrvClient(home);
        cli.setIOContext(new IOContext());
    }

    public void eval(List<String> args, PrintStream out) throws Exception {
        // eval fails with a NullPointerException until init has been called.
        Objects.requireNonNull(cli, "call init first");
        ParseContext context = cli.createExecContext(null);
        cli.getIOContext().setStdOut(out);
        cli.eval(args, context, false);
    }
}
