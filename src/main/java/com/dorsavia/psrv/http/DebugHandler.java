/*
 * Offers two debug routes that need no login. One builds an error ProcessStatus for a given
 * process and run id, resolves the host from the agent manager, and sends the crash mail for it.
 * The other renders the ivy settings content from the repository's current ivy resolvers.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.repo.IvyResolver;
import com.dorsavia.psrv.sched.FailureNotification;

import flak.App;
import flak.Response;
import flak.annotations.Route;
import flak.login.LoginNotRequired;

import java.util.Collection;

public class DebugHandler {

	private final ProcessServer srv;
	private final App app;

	public DebugHandler(ProcessServer srv, App app) {
		this.srv = srv;
		this.app = app;
	}

	@Route("/debug/mail/:processId/:runId")
	@LoginNotRequired
	public String sendFailureMail(String processId, int runId) throws Exception {
		Response response = app.getResponse();
		// The reply is a plain "ok", so the content type is set to plain text.
		response.addHeader("Content-Type", "text/plain");

		FailureNotification fail = new FailureNotification(srv, srv.getAgentManager());
		com.dorsavia.psrv.repo.Process process = srv.getEnvironment().getProcess(processId);
		String hostId = srv.getAgentManager().getHostFromProcess(process.getId(), false);
		// The status is built by hand with a fixed error state, so the mail goes out whatever the
		// run actually did.
		ProcessStatus ps = new ProcessStatus(processId, hostId, EProcessStatus.error, runId, -1);
		fail.sendCrashMail(ps, process);
		return "ok";
	}

	@Route("/api/debug/ivyResolver")
	@LoginNotRequired
	public String getIvySettings() {
		Collection<IvyResolver> ivyResolvers = srv.getRepository().getIvyResolvers().getIvyResolvers();
		return srv.ivy.getIvySettingsContent(ivyResolvers);
	}
}
