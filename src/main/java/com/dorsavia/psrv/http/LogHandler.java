/*
 * Returns the WARN or ERROR lines of a process's logs. The search is done by the agent session
 * attached to that process, for the last run reported by the event server.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.agent.BusAgentSession;

import flak.annotations.Route;

public class LogHandler {

	private final ProcessServer srv;
	private final BusAgentManager mgr;

	public LogHandler(ProcessServer srv) {
		this.srv = srv;
		this.mgr = srv.getAgentManager();
	}

	@Route("/api/log/warns/:processId")
	public byte[] getWarns(String processId) throws Exception {
		return grepLogs(processId, "WARN");
	}

	@Route("/api/log/errors/:processId")
	public byte[] getErrors(String processId) throws Exception {
		return grepLogs(processId, "ERROR");
	}

	public byte[] grepLogs(String processId, String pattern) throws Exception {
		com.dorsavia.psrv.repo.Process ps = srv.getEnvironment().getProcess(processId);
		ProcessStatus status = srv.getEventServer().getProcessStatus(processId);
		BusAgentSession s = mgr.getAgentForProcess(ps.getId());
		// Without a connected agent no search can run, so the request fails instead of returning
		// an empty result.
		if (s == null) throw new IllegalStateException("Agent not available");
		return s.grepLogs(processId, status.lastRun, pattern);
	}
}
