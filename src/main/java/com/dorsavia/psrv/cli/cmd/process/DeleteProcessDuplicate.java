/*
 * Deletes a process by sending an HTTP DELETE to the base URL followed by the id that the parent
 * command resolves.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
public class DeleteProcessDuplicate extends AbstractProcessCommand {
	public DeleteProcessDuplicate() {
		super("deleteDuplicate", false);
		setHelp("Delete a previously duplicated process");
	}


	@Override
	protected void executeOnId(String id, ParseContext context) throws Exception {
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		clt.delete(baseUrl + "/" + id);
	}
}
