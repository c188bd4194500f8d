/*
 * Reduces the VM specification version to its major number as a string or an int.
 */
package com.dorsavia.launchutils;

public class JDKVersion
{
	public static String getJdkVersion() 
	{
		String ver = System.getProperty("java.vm.specification.version");
		// 1.7 => 7  and 10 => 10 and 14 => 14
		if (ver.startsWith("1.")) 
			return ver.replaceAll("1.(\\d+).*","$1");
		else
			return ver.replaceAll("\\..*","");
	}
	

	public static int getJdkVersionInt()
	{
		// Throws NumberFormatException if the reduced version is not all digits.
		return Integer.parseInt(getJdkVersion());
	}
}
