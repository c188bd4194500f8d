/*
 * Asks the server to stop a profiling run on a process and prints the server's reply as indented
 * JSON. The run is identified by the profile and run ids that startProfile printed. Both ids are
 * required, and the command refuses to send anything without them.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.URLUtil;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.util.HashMap;

@ServerSafe
public class StopProfile extends AbstractProcessCommand {
	public StopProfile() {
		super("stopProfile", false);
		
		setHelp("Stops a given profiling. Options -profileId and -runId are mandatory (check the output of startProfile command)");
		
		addOption("-profileId", new SimpleOption("profileId"));
		addOption("-runId", new SimpleOption("runId"));
	}
	
	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		String url = "/api/profiler/stopProfile?processType=process&processId="+id;
		// Both ids are appended before the check below. If either is missing, the built URL is
		// simply dropped and no request is sent.
		url = URLUtil.appendUrl(url, context, "profileId");
		url = URLUtil.appendUrl(url, context, "runId");
		
		//If options -profileId and -runId are not defined throw an error
		if(!context.hasOption("profileId") || !context.hasOption("runId")) {
			throw new InvalidUsageException(this, "It is mandatory to pass -profileId and -runId options (see output of startProfile command)");
		}
		
		// The body is an empty map, because the process, profile and run ids all travel in the
		// URL.
		Object resp = clt.post(url, new HashMap<>());
		
		println(new ObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(resp));
	}
}
