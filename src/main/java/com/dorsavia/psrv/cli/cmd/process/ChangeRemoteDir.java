/*
 * Changes the current directory held by the enclosing remote process context, then lists that
 * directory on the selected process; if either step throws, the error is printed and the previous
 * directory is put back.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

public class ChangeRemoteDir extends Command {
	private static final Log log = Logging.get(ChangeRemoteDir.class);
	
	public ChangeRemoteDir() {
		super("cd", false);
		addArgument("dir");
	}

	@Override
	protected void selfExecute(ParseContext ctx) throws Exception {
		SelectionContext psContext = ctx.findParent(SelectionContext.class);
		PsrvClient cli = PsrvClient.get(this);
		SimpleClient clt = cli.newHttpClient();
		String processId = psContext.getOrSearchId(true);
		ProcessRemote.RemoteProcessContext remote = ctx.findParent(ProcessRemote.RemoteProcessContext.class);
		// The old directory is kept so that a failed change or a failed listing leaves the context
		// where it was.
		String save = remote.currentDir;
		try {
			remote.changeDir(ctx.getArgument("dir", null));
			ListRemoteFiles.listFiles(clt, processId, remote.currentDir);
		} catch (Exception ex) {
			println(ex);
			remote.currentDir = save;
		}
		if (log.isDebugEnabled()) {
			log.debug("Changed remote dir to: %s", remote.currentDir);
		}
	}

	
}
