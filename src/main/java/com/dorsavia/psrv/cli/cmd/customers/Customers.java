/*
 * Deprecated "customers" command group, which has no -id option. Its edit, deliveries and
 * overwrite subcommands are built in their deprecated mode, so EditCustomer(true) takes the
 * customer id as a positional argument.
 */
package com.dorsavia.psrv.cli.cmd.customers;

import com.dorsavia.psrv.cli.annotations.cmd.Development;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.cmd.customers.del.Deliveries;
import com.dorsavia.psrv.cli.cmd.customers.env.OverwriteEnv;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;

@ServerSafe
@Development
public class Customers extends Command
{
	public Customers()
	{
		super("customers", true);
		setHelp("Manage customers, their packages, environments, and deliveries (service pack).");
		setDeprecated();

		allowInteractive = true;

		addCommand(new CustomersList());
		addCommand(new AddCustomer());
		addCommand(new EditCustomer(true));
		addCommand(new Deliveries(true));
		addCommand(new OverwriteEnv(true));
	}

	@Override
	public ParseContext createExecContext(ParseContext parent)
	{
		return new SelectionContext(this, parent, "/api/repository/customer");
	}


}
