/*
 * Defines a CLI command that asks the server to start profiling one process. Any profiling
 * settings the user supplies are added to the request URL, and the server's reply is printed as
 * indented JSON.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.URLUtil;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.util.HashMap;

@ServerSafe
public class StartProfile extends AbstractProcessCommand {

	public StartProfile() {
		super("startProfile", false);
		
		setHelp("Profiles a given process.");
		// Each of these options, and the perThread flag, is later copied into the URL by
		// URLUtil.appendUrl under the same key. Renaming an option here means renaming it there
		// too.
		addOption("-profileType", new SimpleOption("profileType"));
		addOption("-outputType", new SimpleOption("outputType"));
		addOption("-interval", new SimpleOption("interval"));
		addOption("-duration", new SimpleOption("duration"));
		addOption(new BoolOption("perThread"));
	}
	
	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		
		String url = "/api/profiler/startProfile?processType=process&processId="+id;
		url = URLUtil.appendUrl(url, context, "profileType");
		url = URLUtil.appendUrl(url, context, "outputType");
		url = URLUtil.appendUrl(url, context, "interval");
		url = URLUtil.appendUrl(url, context, "duration");
		url = URLUtil.appendUrl(url, context, "perThread");
		
		// An empty map is posted as the body, because the request settings travel in the URL.
		Object resp = clt.post(url, new HashMap<>());
		
		println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(resp));
	}
}
