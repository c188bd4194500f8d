/*
 * Deletes files from the selected process: argument patterns go through the remote context's
 * resolve, get a run/ prefix, and are placed in an RmRemoteFiles request built from the options
 * and sent as a DELETE; an error in the reply is rethrown.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.api.RmRemoteFiles;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.OptionHelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@ServerSafe
public class DeleteRemoteFiles extends Command {
	public DeleteRemoteFiles() {
		super("rm", false);
		setHelp(	"Delete one or several files from a process run directory.");	
		OptionHelper.addOptions(this, RmRemoteFiles.class);		
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void selfExecute(ParseContext ctx) throws Exception {
		SelectionContext psContext = ctx.findParent(SelectionContext.class);
		PsrvClient cli = PsrvClient.get(this);
		SimpleClient clt = cli.newHttpClient();
		String processId = psContext.getOrSearchId(true);
		List<String> patterns = ctx.getArguments();
		// The arguments are checked before any request is built, so an empty argument list never
		// reaches the server.
		if (patterns.isEmpty()) {
			throw new IllegalArgumentException("No file(s) specified");
		}
		ProcessRemote.RemoteProcessContext remote = ctx.findParent(ProcessRemote.RemoteProcessContext.class);
		
		RmRemoteFiles req = OptionHelper.parse(ctx, RmRemoteFiles.class);		
		// Every sent path starts with run/, added after the pattern has gone through the remote
		// context's resolve.
		req.paths = patterns.stream().map(remote::resolve).map(s -> "run/" + s).collect(Collectors.toList());		
		String url = "/api/remote/deleteFiles/" + processId;
		Map<String, Object> res = (Map<String, Object>)clt.delete(url, req);
		
		// A reply with no error entry counts as success; a non-null error message becomes a
		// RuntimeException.
		String error = (String) res.get("error");
		if (error != null) {
			throw new RuntimeException(error);
		}

	}
}
