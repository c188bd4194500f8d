/*
 * Prints the names of the files in a process's remote directory, one per line. The process comes
 * from the parent selection, and the dir argument is resolved against the current directory kept
 * by the enclosing remote context.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.URLEncodeUtil;

import java.util.List;

@ServerSafe
public class ListRemoteFiles extends Command {

	public ListRemoteFiles() {
		super("ls", false); //$NON-NLS-1$
		addArgument("dir").setOptional(true); //$NON-NLS-1$
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		PsrvClient cli = PsrvClient.get(this);
		SimpleClient clt = cli.newHttpClient();
		String processId = context.findParent(SelectionContext.class).getOrSearchId(true);
		// With no dir argument, resolve returns the context's current directory, which is null at
		// the root.
		String dir = context.findParent(ProcessRemote.RemoteProcessContext.class).resolve(context.<String> getArgument("dir", null)); //$NON-NLS-1$
		for(String file:listFiles(clt, processId, dir)) {
			println(file);
		}
	}

	static List<String> listFiles(SimpleClient clt, String processId, String dir) {
		// The trailing '?' lets the dir parameter be appended with '&'. When dir is null, the URL
		// ends in '?' and no directory is sent.
		String url = "/api/remote/listFiles/" + processId + "?"; //$NON-NLS-1$ //$NON-NLS-2$
		if (dir != null) {
			url += "&dir=" + URLEncodeUtil.encode("dir", dir); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return clt.getJSON(url, List.class);
	}
}
