package com.dorsavia.launcher;

import com.dorsavia.launchutils.Downloader;
import com.dorsavia.launchutils.LaunchInfo;
import com.dorsavia.launchutils.Log;
import com.dorsavia.launchutils.LogRedirector;
import com.dorsavia.launchutils.RunInfoHelper;
import com.dorsavia.psrv.common.VersionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * Launcher working with a remote server:
 *  - downloads boot.properties from server given with option -host
 *  - downloads jars from the server, or from the backup server (option -backupHost, or
 *    "backup.host" and "backup.http.port" in boot.properties) if the main one is down
 */
public class RemoteLauncher
{
	private final LauncherOptions opt;
	private final String rootURL;
	private static final String VERSION;
	static
	{
		VERSION = VersionUtil.getAppVersion("psrv-launcher",RemoteLauncher.class);
	}
	
	public RemoteLauncher(LauncherOptions opt) throws FileNotFoundException 
	{
		this.opt = opt;
		rootURL = (opt.isHttps() ? "https://" : "http://") + opt.getHost() + ":" + opt.getHttpPort();
		
		File logDir = new File(opt.getRootDir(), "GUI/logs");
        File runInfoDir = new File(opt.getRootDir(), "GUI/runs/GUI");
		
        RunInfoHelper runs = new RunInfoHelper(runInfoDir.toPath());
        int runId = runs.getNewRunId(); 
        LogRedirector red = new LogRedirector("GUI-launcher-"+runId, logDir);
		red.setupLogging(true);
		
		System.out.println("Launcher version "+VERSION);
		System.out.println("Writing logs in "+red.getStdOutFile());
	}

	public static void main(String[] args) throws Exception 
	{
		try
		{
			new RemoteLauncher(new LauncherOptions(args)).start(args);
		}
		catch (LauncherOptions.Usage u) // catching here because do not want to setup logging in the error case.
		{ 
			System.out.println(u.getMessage());
			System.exit(1);
		}
	}

	private void start(String[] args) throws Exception 
	{
		Properties info = Downloader.getBootProperties(rootURL + getBootURL(opt),opt.getRootDir().toPath().resolve("boot.properties"));
		String jarUrl = Downloader.getJarsRootUrl(rootURL, opt.getBackupHost(), opt.getBackupHttpPort(), info);
		
		LaunchInfo launchInfo = new LaunchInfo(info);
		
		Log.info("Loading launcher with "+info);
		
		Class<?> main = Downloader.buildClassPath(launchInfo, jarUrl, opt.getJarDir(), getClass().getClassLoader(), false)
									.loadClass(launchInfo.mainClass);
		Log.info("Starting "+main.getName());
		
		// start the downloaded main class reflectively
		Method m = main.getMethod("main", String[].class);
		m.invoke(null, new Object[] { args });
	}

	public static String getBootURL(LauncherOptions opt)
	{
		return String.format("/remote-boot?host=%s",opt.getHost());
	}
}
