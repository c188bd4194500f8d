/*
 * Binds AbstractIdCommand's id resolution to the customer repository endpoint for customer
 * subcommands.
 */
package com.dorsavia.psrv.cli.cmd.customers;

import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;

public abstract class AbstractCustomerCommand extends AbstractIdCommand
{
	public AbstractCustomerCommand(String name, boolean acceptsSubCommands)
	{
		super(name, acceptsSubCommands, "/api/repository/customer");
	}
}
