/*
 * Wraps a Properties set that describes how to start a process. The constructor reads the fixed
 * keys into fields once, splitting args and jvmArgs on whitespace, while the getters look up
 * per-file sha1 and per-configuration classpath keys each time they are called. The same
 * Properties object is kept and returned by getInfo, so later changes to it show in those lookups
 * but not in the fields.
 */
package com.dorsavia.launchutils;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * Information about startup arguments
 */
public class LaunchInfo {


	public static final String ARGS            = "args";
	public static final String JVM_ARGS        = "jvmArgs";
	public static final String CLASSPATH       = "classpath";
	public static final String FILE_SEPARATOR  = "file.separator";
	public static final String FILE_PATH_SEPARATOR = "file.pathSeparator";
	public static final String MAIN_CLASS      = "mainClass";
	public static final String SERVER_JAR_PATH = "serverJarPath";
	public static final String EXTRA_CONFS     = "extraConfs";

	public final String   separator;
	final         String   pathSeparator;
	final         String   classpath;

	public final  String     mainClass;
	public final  String     serverJarPath;
	public final  String[]   args;
	public final  String[]   jvmArgs;
	


	private final Properties info;

	public LaunchInfo(Properties info) {
		this.info = info;
		this.classpath = info.getProperty(CLASSPATH);
		this.separator = info.getProperty(FILE_SEPARATOR);
		this.pathSeparator = info.getProperty(FILE_PATH_SEPARATOR);
		this.serverJarPath = info.getProperty(SERVER_JAR_PATH);
		this.mainClass     = info.getProperty(MAIN_CLASS);
		// A missing key defaults to the empty string, which split turns into a zero-length array;
		// "-Xmx1g  -Dfoo=1" gives two elements.
		this.args          = split(info.getProperty(ARGS, ""));
		this.jvmArgs       = split(info.getProperty(JVM_ARGS, ""));
	}

	private boolean bool(Properties info, String key) {
		return info.getProperty(key, "").equalsIgnoreCase("true");
	}

	private String[] split(final String property) {
		// Null, empty or whitespace-only input gives a zero-length array rather than one empty
		// element.
		return (property == null || property.trim().isEmpty())? new String[0] : property.split("\\s+");
	}

	@Override
	public String toString() {
		return String.format("LaunchInfo {\n" +
						"  classpath='%s'\n" +
						"  serverJarPath=%s\n" +
						"  mainClass='%s'\n" +
						"  args=%s\n" +
						"  jvmArgs=%s\n" +
						"}",
				this.classpath, this.serverJarPath, this.mainClass, Arrays.toString(this.args), Arrays.toString(this.jvmArgs));
	}

	public String getSHA1(File file) {
		// The key uses only the file's bare name, so files with the same name in different
		// directories share one entry; null when absent.
		return info.getProperty("sha1." + file.getName());
	}

	public String getClasspath(String conf) {
		// Conf "test" reads key "classpath.test"; null if absent.
		return info.getProperty("classpath." + conf);
	}

	public String[] getExtraConfs() {
		// A missing or empty value yields a one-element array holding an empty string, not an
		// empty array.
		return info.getProperty(EXTRA_CONFS,"").split(",");
	}

	public String[] splitClasspath(String classpath) {
		// String.split treats pathSeparator as a regular expression; with ":" the string
		// "a.jar:b.jar" gives two entries.
		return classpath.split(pathSeparator);
	}

	public Properties getInfo() {
		return info;
	}
}
