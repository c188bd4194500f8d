/*
 * Runs a command script in-process on behalf of the HTTP API and returns the captured output. Its
 * profile points at this server's own host, port and setup, and is rooted at the given workspace.
 * execute feeds the script as standard input to the CLI loop, sends both stdout and stderr into
 * one in-memory buffer, and returns that text with the exit status. The home directory is fixed
 * when the client is built, because both setHome overrides ignore later changes.
 */
package com.dorsavia.psrv.http.cli;

import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.api.CLIExecRequest;
import com.dorsavia.psrv.api.CLIExecResponse;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.PsrvProfile;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.ExitCodes;
import com.dorsavia.psrv.cli.tool.IOContext;
import com.dorsavia.psrv.cli.tool.ParseContext;

import flak.WebServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

@ServerSafe
class RestCLI extends PsrvClient {
	private static final Log log = Logging.get(RestCLI.class);
	private static final String UTF_8 = StandardCharsets.UTF_8.name();

	private final PsrvProfile profile;
	private final String userId;

	public RestCLI(String userId, File workspace, ProcessServer srv) {
		super(workspace, Configs.create(), true);
		this.userId = userId;
		// Calls the superclass directly because this class's own setHome overrides do nothing.
		super.setHome(workspace);
		WebServer server = srv.getApp().getServer();

		// The profile targets the web server of the same process, using its host name, its port
		// and the setup name of the server options.
		this.profile = new PsrvProfile(workspace, false);
		this.profile.setHost(server.getHostName());
		this.profile.setPort(String.valueOf(server.getPort()));
		this.profile.setSetup(srv.opt.getSetup().name());
	}

	@Override
	public PsrvProfile getProfile() {
		return profile;
	}

	/**
	 * No-op, so the home set in the constructor stays the workspace.
	 */
	@Override
	public void setHome(File home) {
		// do nothing
	}

	@Override
	public void setHome(String dir) {
		// do nothing
	}

    @NotNull
    public CLIExecResponse execute(CLIExecRequest req) throws Exception {
        log.info("[" + userId + "] " + req.command);
        // Each line of the command string is read as input, and all output lands in one UTF-8 byte
        // buffer.
        try (ByteArrayOutputStream outBas = new ByteArrayOutputStream();
             StringReader stringReader = new StringReader(req.command);
             BufferedReader in = new BufferedReader(stringReader);
             PrintStream out = new PrintStream(outBas, true, UTF_8)) {
            IOContext io = new IOContext();
            io.setStdIn(in);
            // Stderr and stdout share one stream, so error text and normal output come back
            // interleaved in a single string.
            io.setStdErr(out);
            io.setStdOut(out);
            io.setInteractive(false);
            io.setAcceptControlChars(req.allowControlChars);
            // Installs the streams on the client before the context is created and the loop runs.
            setIOContext(io);
            ParseContext ctx = createExecContext(null);
            int status = interactiveLoop(ctx);
            CLIExecResponse res = new CLIExecResponse(outBas.toString(UTF_8), status);
            // Failed runs are logged as warnings. Extra detail is passed to toString only when the
            // status is EX_USAGE.
            if (ExitCodes.isError(status)) {
                log.warn("[" + userId + "] \"" + req.command +
                        "\" failed: " + res.toString(status == ExitCodes.EX_USAGE));
            }
            return res;
        }
    }
}
