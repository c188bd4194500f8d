/*
 * Handles the -home DIR option by passing the word at the current position to setHome on the
 * PsrvClient that is the parse context's command.
 */
package com.dorsavia.psrv.cli.opt;

import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.annotations.opt.DisabledOptionOnServer;
import com.dorsavia.psrv.cli.tool.Option;
import com.dorsavia.psrv.cli.tool.ParseContext;

import java.util.List;

/**
 * Sets home on the client
 */
@DisabledOptionOnServer
public class SetHome extends Option {

	public SetHome() {
		super("home");
		addPrefix("-home");
		setHelp("Choose in which directory profiles will store their state");
		addArgument("DIR");
	}

	@Override
	public int parse(ParseContext context, List<String> args, int pos) {
		// The cast requires that the context's command is the PsrvClient itself; any other command
		// type throws ClassCastException.
		PsrvClient client = (PsrvClient)context.getCommand();
		client.setHome(args.get(pos));
		// One word, DIR, is consumed.
		return 1;
	}

}
