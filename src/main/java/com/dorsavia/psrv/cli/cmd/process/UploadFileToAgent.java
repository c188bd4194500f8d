/*
 * Asks the server to upload a file to the agent tied to a process or an instance. The path is
 * built from the chosen Type, the id and the required filePath argument.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;

public class UploadFileToAgent extends AbstractIdCommand {
	
	/**
	 * The enum constant's name is written into the URL, so "process" or "instance" selects the
	 * path segment.
	 */
	private final Type type;
	
	public static enum Type {
		process, instance
	}
	
	public UploadFileToAgent(Type type) {
		super("uploadFileToAgent", false, "/api/agent/");

		this.type = type;
		addArgument("filePath").setOptional(false);
		setHelp("Upload a file to the agent currently associated with related process");
	}

	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
	
		String filePath = context.getArgument("filePath");
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		// filePath is appended to the path as given, and the request has no body.
		clt.post("/api/env/" + type +"/" + id + "/fileUploadToAgent/" + filePath, null);
	}
}
