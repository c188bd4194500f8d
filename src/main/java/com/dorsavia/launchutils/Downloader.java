/*
 * Turns the classpath string from a LaunchInfo into local files and wraps them in a
 * URLClassLoader. Jars are reused when present with a matching SHA-1 and otherwise fetched through
 * a DownloadSource. It also fetches boot properties, falling back to a persisted copy when the
 * server cannot be read, and chooses whether jars come from the main server or a backup.
 * RemoteLauncher calls getBootProperties, then getJarsRootUrl, then buildClassPath in that order.
 */
package com.dorsavia.launchutils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class Downloader
{
	public static ClassLoader buildClassPath(LaunchInfo launchInfo, String rootURL, File jarDir, ClassLoader parent, boolean sameHost) throws IOException
	{
		// Passes no progress consumer; classes not found in the downloaded jars are looked up
		// through the parent loader.
		return new URLClassLoader(buildClassPathWithInfo(launchInfo, rootURL, jarDir,null, sameHost),parent);
	}
	
	public static URL[] buildClassPathWithInfo(LaunchInfo info, String jarURL, File jarDownloadDir, Consumer<ProgressInfo> infoConsumer, boolean sameHost) throws IOException
	{
		ArrayList<String> classpath= prepareClasspath(info, jarDownloadDir, jarURL, sameHost, infoConsumer);
		
		ArrayList<URL> urls = toURLs(classpath);
		// Only on Java 8, where "1.8" maps to "8", is tools.jar from the JDK appended.
		if ("8".equals(JDKVersion.getJdkVersion()))
			urls.add(getToolsJarURL());	
		return urls.toArray(new URL[0]);
	}
	

	/**
	 * Get list of extra files required to run
	 */
	public static List<File> getExtraFiles(LaunchInfo info, String jarURL, File jarDownloadDir, String conf, Consumer<ProgressInfo> infoConsumer) throws IOException
	{
		String paths = info.getClasspath(conf);
		// A configuration with no classpath yields an empty list, and nothing is downloaded.
		if (paths==null)
			return Collections.emptyList();
		
		ArrayList<String> classpath = downloadPaths(info, paths, jarDownloadDir, jarURL,false, infoConsumer);
		return classpath.stream().map(p -> new File(p)).collect(Collectors.toList());
	}
	
	/**
	 * Returns the local paths of the classpath entries, downloading missing or
	 * outdated jars into jarDownloadDir.
	 */
	public static ArrayList<String> prepareClasspath(LaunchInfo info, File jarDownloadDir, String jarURL, boolean sameHostAsServer, Consumer<ProgressInfo> infoConsumer) throws IOException 
	{
		return prepareClasspath(info,jarDownloadDir,jarURL,sameHostAsServer,DownloadSource.HTTP,infoConsumer);
	}
    
	public static ArrayList<String> prepareClasspath(LaunchInfo info, File jarDownloadDir, String jarURL, boolean sameHostAsServer, DownloadSource dl, Consumer<ProgressInfo> infoConsumer) throws IOException 
	{
		return downloadPaths(info, info.classpath, jarDownloadDir, jarURL, sameHostAsServer, dl, infoConsumer);
	}

	public static ArrayList<String> downloadPaths(LaunchInfo info,
			String classpath, File jarDownloadDir, String jarURL,
			boolean sameHostAsServer, Consumer<ProgressInfo> infoConsumer) throws IOException
	{
		return downloadPaths(info, classpath, jarDownloadDir, jarURL, sameHostAsServer, DownloadSource.HTTP, infoConsumer);
	}

	public static ArrayList<String> downloadPaths(LaunchInfo info, String classpath,
			File jarDownloadDir, String jarURL, boolean sameHostAsServer, DownloadSource dl,
			Consumer<ProgressInfo> infoConsumer) throws IOException
	{
		// Makes the "Downloading jars" message appear at most once per call, and only if at least
		// one jar actually needs downloading.
		boolean logged = false;
		ArrayList<String> paths = new ArrayList<String>();
		String[] elems = info.splitClasspath(classpath);
		
		String jarDownloadPath = jarDownloadDir.getCanonicalPath();
        
		int total = elems.length;
		for(int i=0; i<elems.length; i++)
		{
			String jar = elems[i];
			if (!jar.isEmpty())
			{
				// Here the entry resolves against the server's own jar path and is used in place
				// without any download; unreadable entries are left out with a warning.
				if (sameHostAsServer)
				{
					File file = new File(jar.replace("${jarURL}", info.serverJarPath));
					if (file.canRead())
					    paths.add(file.getAbsolutePath());
					else
					    Log.warn("Ignoring in classpath: "+file+". Supposed to be accessible locally but is not.");
				}
				else 
				{
					// In download mode only .jar and .zip entries reach the result; other entries
					// are not added.
					if (jar.endsWith(".jar") || jar.endsWith(".zip"))
					{
						// Example with separator "/" and jarDownloadPath "/home/u/jars":
						// "${jarURL}/lib/a.jar" becomes "/home/u/jars/lib/a.jar", with "/" then
						// swapped for the platform separator.
						File localJar = new File(jar
								.replace("${jarURL}", jarDownloadPath)
								.replace(info.separator, File.separator));
						
						// A jar is downloaded when it is missing or when isCheckSumValid returns
						// false, which includes any failure while checking.
						if (!localJar.exists() || !isCheckSumValid(localJar, info))
						{
							if (!logged)
							{
								Log.info("Downloading jars from "+jarURL+" into "+jarDownloadPath);
								logged = true;
							}
							downloadJar(info, jar, jarURL, dl, localJar, total, i, infoConsumer);
						}
						else
							Log.debug("Using local jar "+localJar);
						// The path is added whether the jar was downloaded or reused. Progress
						// uses the 0-based index i out of every element, empty and skipped ones
						// included.
						paths.add(localJar.getCanonicalPath());
						if (infoConsumer != null)
							infoConsumer.accept(new ProgressInfo(total, i,localJar.getName()));
					}
				}
			}
		}
		
		return paths;
	}
	
	/**
	 * A server value of "skipped" accepts the file without hashing. A null server hash never
	 * matches a computed one, and any exception returns false, so the jar is fetched again.
	 */
	private static boolean isCheckSumValid(File jar, LaunchInfo info) 
	{
		try
		{
			String srv = info.getSHA1(jar);
			if ("skipped".equals(srv)) // checksum verification skipped
				return true;
			String real = CheckSumUtil.computeSHA1(jar);
			return Objects.equals(real, srv);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Downloads and then persists the properties. An "error" property raises
	 * IllegalStateException, which the IOException handler below does not catch, so no fallback
	 * happens. On an IOException the persisted file is read instead, and if it does not exist the
	 * original network exception is rethrown.
	 */
	public static Properties getBootProperties(String bootURL,Path propFile) throws IOException 
	{
		Log.info("Downloading boot properties from "+bootURL);
		// Try to download boot.properties
		Properties info = new Properties();
		try(InputStream in = new URL(bootURL).openStream())
		{
			info.load(in);
			Log.debug("Properties retrieved from server: "+info);
			String error = info.getProperty("error");
			if (error != null)
			{
				Log.error("Error reported by server: "+error);
				throw new IllegalStateException(error);
			}		
		}
		catch (IOException e)
		{
			Log.error(e.toString());
			Log.info("Reading persisted properties");
			try
			{
				return loadBootProperties(propFile);
			}
			catch (NoSuchFileException fe)
			{
				Log.error("Could not find persisted properties");
				throw e;
			}
		}

		// Reached only after a successful download; properties loaded from the persisted file are
		// not written back.
		persistBootProperties(propFile,info);
		return info;
	}

	private static Properties loadBootProperties(Path propFile) throws IOException
	{
		Properties info = new Properties();
		try (BufferedReader br = Files.newBufferedReader(propFile))
		{
			info.load(br);
			return info;
		}
	}

	private static void persistBootProperties(Path propFile,Properties info) throws IOException
	{
		// Creates the parent directory first so the writer can create the file.
		Path home = propFile.getParent();
		if (!Files.isDirectory(home))
			Files.createDirectories(home);
		
		try(BufferedWriter bw = Files.newBufferedWriter(propFile))
		{
			info.store(bw, "Written by "+Downloader.class.getCanonicalName());
		}
	}
	
	private static void downloadJar(LaunchInfo info, String jar, String jarURL, DownloadSource dl, File localJar, int total, int index, Consumer<ProgressInfo> infoConsumer) throws IOException 
	{
		// Creates the parent directories of the target first, since the download writes directly
		// into localJar.
		Files.createDirectories(localJar.getParentFile().toPath());
		String msg = "Downloading "+jar;
		Log.debug(msg);
		if (infoConsumer!=null)
			infoConsumer.accept(new ProgressInfo(total, index, msg));
		URL url = new URL(jar.replace("${jarURL}", jarURL).replace(info.separator, "/"));
		dl.download(url, localJar);
	}
 
	static URL getToolsJarURL() throws MalformedURLException 
	{
		// Looks in lib beside the parent of java.home, where tools.jar sits when java.home is a
		// JDK's inner jre folder. A URL is returned even when the file is missing; only a warning
		// is logged.
		Path javaHomeDir = new File(System.getProperty("java.home")).toPath();
		Path tools = javaHomeDir.getParent().resolve("lib").resolve("tools.jar");
		if (!tools.toFile().exists())
			Log.warn("Cannot find tools.jar: process monitoring will not work. Using a JDK (not a JRE) is required.");
		return tools.toUri().toURL();
	} 

	static ArrayList<URL> toURLs(ArrayList<String> paths) throws MalformedURLException 
	{
		ArrayList<URL> res = new ArrayList<URL>();
		for(String path : paths)
		{
            // Entries that start with "file:" are parsed as URLs, and all others are treated as
            // filesystem paths.
            if (path.startsWith("file:")) {
                res.add(new URL(path));
            } else {
                res.add(new File(path).toURI().toURL());
            }
		}
		return res;
	}

	private static String getJarsRootUrl(String rootURL, String backupHost, String backupHttpPort)
	{
		String jarUrl = rootURL + "/jars";
		if (backupHost!=null)
		{
			try 
			{
				new URL(rootURL+"/api/getStatus").openConnection().connect();
			} 
			catch (IOException e) 
			{
				jarUrl = (useHttps(rootURL) ? "https://" : "http://") + backupHost + ":" + backupHttpPort + "/jars";
				Log.info("Main Psrv is down, will download jars from backup ("+jarUrl+") if needed.");
			}
		}
		return jarUrl;
	}
	
	private static boolean useHttps(String rootURL)
	{
		return rootURL.startsWith("https://");
	}

	/**
	 * @param rootURL The server root URL, where boot props etc. are served
	 * @param backupHost backup server host, or null to use the one given in info
	 * @param backupHttpPort backup server HTTP port, used with backupHost
	 * @param info boot properties
	 * @return the root URL from which jars are downloaded
	 */
	public static String getJarsRootUrl(String rootURL, String backupHost,int backupHttpPort, Properties info)
	{
		// A backup host from the command line takes precedence; otherwise host and port come from
		// the boot properties, where a missing "backup.host" means no probe.
		if (backupHost!=null)
			return getJarsRootUrl(rootURL, backupHost, String.valueOf(backupHttpPort));
		else
			return getJarsRootUrl(rootURL, info.getProperty("backup.host"), info.getProperty("backup.http.port"));
	}
}
