/*
 * Groups the tool archive subcommands list, upload and delete under a "tools" command that also
 * allows interactive use.
 */
package com.dorsavia.psrv.cli.cmd.tools;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Tools extends Command {
	public Tools() {
		super("tools", true);
		setHelp("Manage tools (JDK)");
		allowInteractive = true;
		addCommand(new ListTools());
		addCommand(new UploadTool());
		addCommand(new DeleteTool());
	}
}
