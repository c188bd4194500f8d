package com.dorsavia.psrv.cli.cmd.common;

/**
 * Option names shared by commands; the CLI form adds the leading dashes.
 */
public class CommandConstants
{
	/**
	 * Option JSON
	 */
	public final static String JSON_OPTION = "json";
	
	/**
	 * Option JSON as seen in the command-line interface
	 */
	public final static String JSON_OPTION_IN_CLI = "--json";

}
