/*
 * Picks the bug report helper for a request by its process type: "agent" collects the agent's own
 * files and "process" collects a managed process's run files.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.br.BugReportHelper;
import com.dorsavia.agent.br.BugReportProcess;
import com.dorsavia.agent.br.spi.AbstractBugReportGenerator;

public class GetBugReportFromAgent extends AbstractBugReportGenerator {

	private final Agent agent;

	public GetBugReportFromAgent(Agent agent) {
		this.agent = agent;
	}

	@Override
	public BugReportHelper getHelper(BugReportProcess req) throws Exception {
		if ("agent".equals(req.getProcessType())) {
			return new GetBugReportAgent(agent);
		} else if ("process".equals(req.getProcessType())) {
			return new GetBugReportProcess(agent);
		}
		// Any other type, null included, fails with the type as the message.
		throw new IllegalArgumentException(req.getProcessType());
	}

}
