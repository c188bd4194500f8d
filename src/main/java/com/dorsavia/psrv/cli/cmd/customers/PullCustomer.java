/*
 * Asks the server to pull a customer from the repository by posting with no body to the pull URL.
 * It runs once per customer id resolved through AbstractIdCommand.
 */
package com.dorsavia.psrv.cli.cmd.customers;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.common.Urls;

@ServerSafe
public class PullCustomer extends AbstractCustomerCommand
{
	public PullCustomer()
	{
		super("pull", false);
	}

	@Override
	protected void executeOnId(String id, ParseContext context)
	{
		PsrvClient cli = PsrvClient.get(this);

		SimpleClient clt = cli.newHttpClient();
		clt.post(Urls.REPO_PULL_CUSTOMER(id), null);
	}


}
