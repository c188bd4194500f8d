/*
 * Polls a process's status about once a second until it reaches the wanted state or a deadline
 * passes, printing each response. Without -down, a true successfulInit flag ends the wait, and an
 * "error" status throws at once. With -down, any of the listed terminal statuses ends it, and so
 * does a missing status. Reaching the deadline throws.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.util.ParseUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;

public class Wait extends AbstractProcessCommand {

	public Wait() {
		super("wait", false);
		
		addOption(new SimpleOption("timeout").setHelp("Specify the timeout before giving up, e.g. 30s, 2m, 500ms... Default is 5 minutes"));
		addOption(new BoolOption("down").setHelp("Wait for process to be down"));
		setHelp("Wait for a process to be fully initialized (or stopped if -down option is used)");
	}
	
	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		boolean down = context.getBool("down", false);
		String timeout = (String) context.getOption("timeout");
		
		// The deadline is fixed once, before polling. "-timeout 30s" gives now plus the
		// milliseconds from ParseUtils.parseDuration, and no option gives now plus five minutes.
		Instant limit = Instant.now();
		if (timeout != null) {
			limit = limit.plusMillis(ParseUtils.parseDuration(timeout));
		} else {
			limit = limit.plus(5, ChronoUnit.MINUTES);
		}

		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		String url = "/api/env" + Urls.PROCESS_STATUS(id);
		
		while (Instant.now().isBefore(limit)) {
			Map json = clt.getJSON(url, Map.class);
			println(json);
			// A missing status becomes "unknown", which the -down mode treats as stopped.
			String status = (String) json.getOrDefault("status", "unknown");
			if (down) {
				switch (status) {
					case "down":
					case "error":
					case "stopped":
					case "crashed":
					case "unknown":
						return;
				}
			} else {
				Boolean successfulInit = (Boolean) json.get("successfulInit");
				// A null or false successfulInit keeps polling, unless the status is "error".
				if (successfulInit != null && successfulInit) {
					return;
				} else if (Objects.equals("error",status)) {
					throw new RuntimeException("process " + id + " reported an error");
				}
			}
			
			// The one-second pause adds to each request's own time, so the final poll can finish
			// after the limit.
			Thread.sleep(1000);
		}
		
		throw new RuntimeException("process timeout: " + id + " didn't start within " + timeout);
	}
}
