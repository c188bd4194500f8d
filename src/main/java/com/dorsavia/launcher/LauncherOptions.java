/*
 * Parses launcher command-line arguments into settings, with defaults for everything but the host,
 * and works out the home and jar directories lazily from options, environment variables and
 * HorizonHome. The argv constructor scans flags from left to right, and each flag that takes a
 * value consumes the next argument through pop. It throws a Usage exception carrying the help text
 * for a stray word, -h, an unknown flag or a missing value, or when the result has no host or has
 * port 0.
 */
package com.dorsavia.launcher;

import com.dorsavia.launchutils.HorizonHome;
import com.dorsavia.launchutils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LauncherOptions
{
	/**
	 * Unchecked exception whose message is the help text, optionally preceded by a line naming the
	 * specific error.
	 */
	public static class Usage extends RuntimeException
	{
		public Usage()
		{
			super(msg());
		}
		public Usage(String msg)
		{
			super(msg+ "\n" +msg());
		}
		
		static String msg()
		{
			return Utils.join("\n\t",                  
					""
					,"java -jar launcher.jar -host <HOST> [options]"
					,""
					,"Mandatory settings:"
					," -host HOST  : server hostname or IP address"
					,""
					,"Optional settings:"
					," -processId ID    : the ID of the process to run"
					," -home DIR        : sets the launcher's home directory"
					,"                    (default: $HORIZON_HOME or ~/Horizon/Launcher)"
					," -port PORT       : HTTP port on which the process server listens"
					,"                    (default: 8085)"
					," -backupHost HOST : backup server hostname or IP address"
					,"                    (Used for downloading missing jars if the main server is not available)"
					," -backupPort PORT : backup server HTTP port", "                    (default: 8085)"
					," -useHttps        : if the process server uses https"
					," -network NAME    : name of the network on which the client is running"
					,"                    (required if several routes are defined in hosts so the correct one is used)"
					," -jarsDir DIR     : sets the launcher's jars directory"
					,"                    (default: $HORIZON_LAUNCHER_JARS or <launcher-home>/jars)"
					,""
					," --jvm-arg ARG    : injects specified VM argument to forked process (can be repeated)"
					," -h               : prints this help"
					, ""
					);
		}
	}
	
	private int httpPort = 8085;
	private String processId;
	private String host;
	private String backupHost = null;
	private int backupHttpPort = 8085;
	private String network = "default";
	/**
	 * Set by the -purge flag, which the help text does not list; only getPurgeDays reads it back.
	 */
	private int purgeDays = 10;
	/**
	 * Null until -jarsDir or the first getJarDir call sets it.
	 */
	private File jarsDir;
	private boolean useHttps = false;
	
	/**
	 * Arguments passed directly to the VM.
	 */
	public List<String> vmArgs = new ArrayList<String>();
	private File rootDir;
	
	/**
	 * Options that don't appear in help.
	 */
	public boolean sameClassPath, redirectLogs, noFork, trustAllCert;
	
	/**
	 * Leaves every field at its default, with host null, and runs no validation.
	 */
	public LauncherOptions() {}

	public LauncherOptions(String[] argv)
	{
		// Collects arguments that do not start with '-'; any entry here makes the constructor
		// throw Usage at the end.
		List<String> args = new ArrayList<String>();
		for(int i=0; i<argv.length; i++) 
		{
			// Value flags call pop(argv, i++), which reads argv[i+1]; the post-increment plus the
			// loop's own i++ then step past that value. For {"-host","srv","-port","9000"}, i
			// takes 0, then 2, then stops at 4. A non-numeric port escapes from Integer.parseInt
			// as NumberFormatException, not Usage.
			if (!argv[i].startsWith("-"))
				args.add(argv[i]);
			else if (argv[i].equals("-h"))
				throw new Usage();
			else if (argv[i].equals("-home"))
				rootDir = new File(pop(argv, i++));
			else if (argv[i].equals("--jvm-arg"))
				vmArgs.add(pop(argv, i++));
			
			else if (argv[i].equals("-host"))
				host = pop(argv, i++);
			else if (argv[i].equals("-backupHost"))
				backupHost = pop(argv, i++);
			else if (argv[i].equals("-processId"))
				processId = pop(argv, i++);
			else if (argv[i].equals("-port"))
				httpPort = Integer.parseInt(pop(argv, i++));
			else if (argv[i].equals("-backupPort"))
				backupHttpPort = Integer.parseInt(pop(argv, i++));
			else if (argv[i].equals("-network"))
				network = pop(argv, i++);
			else if (argv[i].equals("-useHttps"))
				// Alone, last or before another option, it enables https. Given a value, only
				// "true", in any case, enables https.
				useHttps = i + 1 >= argv.length || argv[i + 1].startsWith("-") || "true".equalsIgnoreCase(pop(argv,i++));
			else if (argv[i].equals("-purge"))
				purgeDays = Integer.parseInt(pop(argv, i++));
			else if (argv[i].equals("-jarsDir"))
				jarsDir = new File(pop(argv, i++));
			else if (argv[i].equals("--test-same-classpath"))
				sameClassPath = true;
			else if (argv[i].equals("--test-redirect-logs"))
				redirectLogs = true;
			else if (argv[i].equals("--test-no-fork"))
				noFork = true;
			else if (argv[i].equals("-trustAllCert"))
				trustAllCert = true;
			else 
				throw new Usage("Unknown option: "+argv[i]);
		}
		
		// Checked after the loop, so flags may appear in any order; -h throws at once, even when
		// no host was given.
		if (args.size()!=0 || !isValid())
			throw new Usage();		
	}
	
	/**
	 * Port 0 counts as unset, so "-port 0" is rejected.
	 */
	private boolean isValid() { return host!=null && httpPort != 0; }

	/**
	 * Returns the trimmed argument after index i, or throws Usage when i is the last index, as
	 * with a trailing "-host".
	 */
	private static String pop(String[] args, int i) 
	{
		if (i >= args.length - 1)
			throw new Usage();
		return args[i+1].trim();
	}

	public File getRootDir() 
	{
		// Defaults to the Launcher folder under HorizonHome and caches it, so later calls return
		// the same File.
		if (rootDir == null)
			rootDir = new File(HorizonHome.getHorizonHome(), "Launcher");
		return rootDir;
	}
	
	public String getHost() { return host; }
	public String getProcessId() { return processId; }
	public int getHttpPort() { return httpPort; }
	public String getBackupHost() { return backupHost; }
	public int getBackupHttpPort() { return backupHttpPort; }
	public String getNetwork() { return network; }

    public boolean isHttps() {
        return useHttps;
    }

    public File getJarDir() 
    {
    	// Resolution order is -jarsDir, then HORIZON_LAUNCHER_JARS, then jars under getRootDir().
    	// The result is cached, so an environment change after the first call is not seen.
    	if (jarsDir == null)
    	{
    		String env = System.getenv("HORIZON_LAUNCHER_JARS");
    		jarsDir = env != null ? new File(env) : new File(getRootDir(),"jars");
    	}
    	return jarsDir;
	}

	public int getPurgeDays()
	{
		return purgeDays;
	}
}
