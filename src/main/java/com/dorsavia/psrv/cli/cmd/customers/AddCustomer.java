/*
 * Creates a customer by posting a JSON body holding only the "id" argument to the customer
 * repository endpoint. The constructor is package-private, so the customer command groups in this
 * package are what create it.
 */
package com.dorsavia.psrv.cli.cmd.customers;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.HashMap;
import java.util.Map;

@ServerSafe
public class AddCustomer extends Command
{

	AddCustomer()
	{
		super("add", false);
		addArgument("id");
		setHelp("Add a new customer");
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception
	{
		SimpleClient clt = PsrvClient.get(this).newHttpClient();
		Map<String, Object> options = new HashMap<>();
		options.put("id", context.getArgument("id"));
		clt.postJSON("/api/repository/customer", options);
	}

}
