/*
 * Answers a crontab status query with a map holding the current crontab text, whether the agent
 * jar and launcher script exist under the home's var directory, whether the crontab refers to the
 * agent home, and the canonical agent home path.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.agent.utils.cron.CronTabManager;
import com.dorsavia.agent.utils.cron.UnixCronTabManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;

public class GetCronTabSettings extends Command<Agent> {
	final private CronTabManager cronTab = new UnixCronTabManager();

	public GetCronTabSettings(Agent agent) {
		super(agent, "CMD_GET_CRONTAB", CSConst.CMD_GET_CRONTAB);
	}

	@Override
	protected Object query0(Object req) throws IOException {
		HashMap<String, Object> resp = new HashMap<>();
		resp.put("crontab", cronTab.getCronTab());
		resp.put("jarExtracted", isJarExtracted());
		resp.put("scriptExtracted", isScriptExtracted());
		resp.put("crontabInstalled", isCrontabInstalled());
		resp.put("agentHome", parent.opt.getHome().toFile().getCanonicalPath());
		return resp;
	}

	private boolean isCrontabInstalled() {
		String home = var().getParent().toAbsolutePath().toString();
		String userHome = System.getProperty("user.home", "???");
		// The crontab may name the agent home relative to the user's home, so that prefix is
		// stripped before searching; e.g. home /home/u/agent with user.home /home/u becomes agent,
		// and the check looks for "bash agent".
		if (home.startsWith(userHome)) {
			home = Paths.get(userHome).relativize(Paths.get(home)).toString();
		}
		return cronTab.getCronTab().contains("bash " + home); // .../var/agent
	}

	private boolean isJarExtracted() {
		return var().resolve("jars").resolve("agent.jar").toFile().exists();
	}

	private boolean isScriptExtracted() {
		return var().resolve("agent").toFile().exists();
	}

	private Path var() {
		return parent.opt.getHome().resolve("var");
	}

}
