/*
 * Fetches the customer name list from the repository and prints each entry on its own line. Every
 * element of the returned JSON array is read as a String.
 */
package com.dorsavia.psrv.cli.cmd.customers;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;

@ServerSafe
public class CustomersList extends Command
{

	CustomersList()
	{
		super("list", false);
		setHelp("List customers");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception
	{
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		List<String> list = clt.getJSON("/api/repository/customer_namelist", List.class);
		for (String id : list) {
			println(id);
		}
	}

}
