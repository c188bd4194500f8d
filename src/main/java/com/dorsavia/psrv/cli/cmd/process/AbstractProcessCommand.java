/*
 * Base for process commands: it hands the process API path to the id-command parent as its base
 * URL and supplies a global predicate that rejects maps whose type is PLUGIN_CONTAINER.
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.psrv.cli.cmd.common.AbstractIdCommand;

import java.util.Map;
import java.util.function.Predicate;

public abstract class AbstractProcessCommand extends AbstractIdCommand {
	static String defaultBaseUrl = "/api/env/process";

	public AbstractProcessCommand(String name, boolean acceptsSubCommands) {
		super(name, acceptsSubCommands, defaultBaseUrl);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	protected Predicate<Map> getGlobalPredicate() {
		return m -> !"PLUGIN_CONTAINER".equals(m.get("type"));
	}
}
