/*
 * Locates the Horizon home folder from HORIZON_HOME or from a Horizon folder under user.home, and
 * derives the tools folder from it. Under JUnit, detected through the stack trace, the tools
 * folder moves under the given parent folder.
 */
package com.dorsavia.launchutils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HorizonHome
{
	/**
	 * Null until first asked; it then caches the answer for the rest of the process.
	 */
	private static Boolean IS_JUNIT;
	
	private static boolean isJUnit() 
	{
		if (IS_JUNIT == null)
			IS_JUNIT = isJUnit0();
		return IS_JUNIT;
	}

	private static boolean isJUnit0() 
	{
		for(StackTraceElement el : new Exception().getStackTrace())
			if (el.toString().contains("junit"))
				return true;
		return false;
	}

	public static File getHorizonHome()
	{
		assert !isJUnit() : "Called from JUnit without overriding home directory";
		
		String home = System.getenv("HORIZON_HOME");
		if (home == null)
			return new File(System.getProperty("user.home")).toPath().resolve("Horizon").toFile();
		else
			return new File(home);
	}
	
	/**
	 * TOOLS_HOME wins; otherwise JUnit runs use parentHome/tools-junit and normal runs use Tools
	 * under the Horizon home.
	 */
	public static Path getToolsHome(String parentHome)
	{
		String home = System.getenv("TOOLS_HOME");
		if (home!=null)
			return Paths.get(home);
		
		if (isJUnit())
			return Paths.get(parentHome,"tools-junit");
		else
			return getHorizonHome().toPath().resolve("Tools");
	}
}
