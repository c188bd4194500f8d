/*
 * Resolves every variable to the caller's default and leaves text untouched, so no reference is
 * ever expanded.
 */
package com.dorsavia.ixs.parse;

import java.util.Properties;

public class DummyVariableResolver extends AbstractVariableResolver
{
	public static final VariableResolver INSTANCE = new DummyVariableResolver();
	
	public String evaluate( String text )
	{
		return text;
	}
	
	public Properties getVariables( String ... namespace )
	{
		return null;
	}
	
	public String resolve( String var, String def )
	{
		return def;
	}
}
