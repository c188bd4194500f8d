/*
 * Asks the agent to open or close its JMX link to a process, with the command's own name choosing
 * the action. The URL is built from baseUrl, the name and the id, so "connect" on id p1 posts an
 * empty body to /api/agent/jmx/connect/p1.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class JmxConnect extends AbstractIdCommand {

	public JmxConnect(String name) {
		super(name, false, "/api/agent/jmx"); //$NON-NLS-1$
	}

	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		clt.post(baseUrl + "/" + getName() + "/" + id, null);
	}

}
