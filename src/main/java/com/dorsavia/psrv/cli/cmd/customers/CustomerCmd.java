/*
 * Root "customer" command, which takes an optional -id and groups the customer subcommands. Its
 * exec context is a SelectionContext over the customer endpoint, so subcommands such as edit, push
 * and pull find their target customer through findParent, either from -id or by searching with the
 * other options.
 */
package com.dorsavia.psrv.cli.cmd.customers;

import com.dorsavia.psrv.cli.annotations.cmd.Development;
import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.cmd.common.SelectionContext;
import com.dorsavia.psrv.cli.cmd.customers.del.Deliveries;
import com.dorsavia.psrv.cli.cmd.customers.env.CustomerEnvs;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

@ServerSafe
@Development
public class CustomerCmd extends Command
{
	public CustomerCmd()
	{
		super("customer", true);
		setHelp("Manage customers, their packages, environments, and deliveries (service pack).");

		allowInteractive = true;
		addOption(new SimpleOption("id"));

		addCommand(new CustomersList());
		addCommand(new AddCustomer());
		addCommand(new EditCustomer(false));
		addCommand(new PushCustomer());
		addCommand(new PullCustomer());
		addCommand(new CustomerEnvs());
		addCommand(new Deliveries(false));
	}

	@Override
	public ParseContext createExecContext(ParseContext parent)
	{
		return new SelectionContext(this, parent, "/api/repository/customer");
	}


}
