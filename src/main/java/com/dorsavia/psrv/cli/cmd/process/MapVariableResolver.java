/*
 * Resolves template variables from a map for the listing commands. A missing key yields the given
 * default, and String.valueOf turns a null result into the text "null".
 */
package com.dorsavia.psrv.cli.cmd.process;

import com.dorsavia.ixs.parse.AbstractVariableResolver;

import java.util.Map;

public class MapVariableResolver extends AbstractVariableResolver {

	private final Map map;

	public MapVariableResolver(Map map) {
		this.map = map;
	}

	@Override
	public String resolve(String key, String def) {
		return String.valueOf(map.getOrDefault(key, def));
	}

}
