package com.dorsavia.launchutils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JavaProcessBuilder 
{
    private static final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("window");
	
    public static String getJava() 
    {
        String javaHome = new File(System.getProperty("java.home")).toPath().toString();
        String sep = System.getProperty("file.separator");
        String osName = System.getProperty("os.name");
        String ext = "";
        if (osName.startsWith("Windows")) {
            ext = ".exe";
        }
        return javaHome + sep + "bin" + sep + "java" + ext;
    }

    private static final Pattern JAVA_AGENT = Pattern.compile("-javaagent:([^=]+)(=.*)?");
	
	/** 
	 * Returns the same arg, except if it is a java-agent:, in which case, its path is replaced by 
	 * where it is locally
	 */
	public static String processAgentArg(String arg, LaunchInfo info,String localJarRoot)
	{
		Matcher m = JAVA_AGENT.matcher(arg);
		if (m.matches())
		{
			String jar = m.group(1);
			File localJar = new File(jar.replace(info.separator, File.separator).replace("${jarURL}", localJarRoot));
			return "-javaagent:" + localJar + (m.group(2)!=null ? m.group(2) : "");
		}
		else
			return arg;
	}
	
	/**
	 * Creates a manifest-only JAR whose manifest lists the space separated URLs of the
	 * classpath entries. Putting this JAR alone on the classpath makes the VM use
	 * the latter's manifest to get the classpath entries.
	 */
	public static File createClasspathJar(URL[] classpath) throws IOException
	{
		File f = File.createTempFile("classpath", ".jar");
		f.deleteOnExit();
		
		String cp = Stream.of(classpath).map(String::valueOf).collect(Collectors.joining(" "));
		
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, cp);
		
		try(ZipOutputStream zipper = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(f.toPath()))))
		{
			zipper.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			manifest.write(zipper);
		}
		
		return f;
	}
	
    /**
     * Create a temporary file with the classpath entries listed in it separated
     * by ':' or ';' (on windows). Use the temp file 
     * via the "@filename" syntax in java command line.
     */
    public static File createClasspathArgFile(URL[] classpath) throws IOException 
    {
        File f = File.createTempFile("classpath", ".txt");
        f.deleteOnExit();

        String cp = Stream.of(classpath).flatMap(u -> {
			try {
				Path path = Paths.get(u.toURI());
				return Stream.of('"' + path.toAbsolutePath().toString().replace("\\", "\\\\") + '"');
			} catch (Exception e) {
				throw new IllegalArgumentException("Cannot convert classpath URL to a local path: " + u, e);
			}
		}).collect(Collectors.joining(File.pathSeparator));

        Files.write(f.toPath(), Collections.singletonList(cp));

        return f;
    }


    public static String addBackslashIfWindows(String arg)
    {
        return isWindows ? arg.replace("\"", "\\\"") : arg;
    }

}
