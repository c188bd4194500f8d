/*
 * Groups the JMX subcommands under "jmx": connect and disconnect both use JmxConnect, whose
 * command name becomes part of the posted URL, and execute runs JMXExecute.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.annotations.cmd.ServerSafe;
import com.dorsavia.psrv.cli.tool.Command;

@ServerSafe
public class Jmx extends Command {

	public Jmx() {
		super("jmx",true);
		addCommand(new JmxConnect("connect").setHelp("Connect agent to process via JMX"));
		addCommand(new JmxConnect("disconnect").setHelp("Disconnect JMX connection from agent to process"));
		addCommand(new JMXExecute().setHelp("Execute a JMX call on the given process"));
	}

}
