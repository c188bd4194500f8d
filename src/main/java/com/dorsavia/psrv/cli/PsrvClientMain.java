/*
 * Starts the standalone CLI at the HorizonHome location. The real stdout is kept in the IOContext
 * and System.out is sent to a null sink, so only output written through the IOContext reaches the
 * console.
 */
package com.dorsavia.psrv.cli;

import com.dorsavia.launchutils.HorizonHome;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.IOContext;

import java.io.PrintStream;

public class PsrvClientMain {
    public static void main(String[] args) {
        IOContext io = new IOContext();
        io.setStdOut(System.out);
        // Must come after setStdOut, which captured the real stream first.
        System.setOut(new PrintStream(new IOContext.NullOutput()));
        PsrvClient client = new PsrvClient(HorizonHome.getHorizonHome());
        client.setIOContext(io);
        Command.main(client, args);
    }
}
