/*
 * Starts the server process. It resolves the home directory from -home and allocates a run id from
 * the run-N.json files. It then either hands off to the install command, or redirects logging into
 * logs under a name carrying the run id, parses and persists the options, boots the server and
 * prints its URL, opening a browser if enabled. Startup failures exit with status 1.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.cfg.argparse.ArgParser;
import com.dorsavia.launchutils.LogRedirector;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.logging.LoggingPI;
import com.dorsavia.psrv.common.SysInfo;
import com.dorsavia.psrv.util.InstallCmd;
import com.dorsavia.soa.util.VersionLogger;
import com.dorsavia.util.appctx.DefaultAppContext;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.Arrays;

public class Main {
	private static final String REGEX = "run-(\\d+)\\.json";

	/**
	 * Takes the value after the first -home argument; a trailing -home with no value falls back to
	 * the default home.
	 */
	private static File guessHome(String[] args) {
		for (int i = 0; i < args.length; ++i) {
			if ("-home".equals(args[i]) && i < args.length - 1) {
				return new File(args[i + 1]);
			}
		}
		return PsrvHome.getDefaultHome();
	}

	private static boolean guessInstallOnly(String[] args) {
		return Arrays.asList(args).contains("-installOnly");
	}

	private static void handleDeprecatedStartupDelay(CSOptions opt) {
		if (opt.getMainHost() != null) {
			Long delay = opt.getBackupStartupDelay();
			if (delay != null) {
				System.out.println("Ignoring deprecated startup delay set to " + delay + " ms.");
			}
		}
	}

	private static void logVersion() {
		final Log log = Logging.get(VersionLogger.class);
		SysInfo.logJavaVersion(log::info);
		VersionLogger.logComponents(Thread.currentThread().getContextClassLoader());
	}

	/**
	 * An absent property yields def; a set value counts as true only if it equals "true", ignoring
	 * case, as Boolean.getBoolean reads it.
	 */
	private static boolean getBoolean(String pty, boolean def) {
		String val = System.getProperty(pty);
		if (val == null) {
			return def;
		}
		return Boolean.getBoolean(pty);
	}

	/**
	 * Returns one above the highest N among files named run-N.json, and at least 1, e.g.
	 * run-3.json and run-7.json give 8. A missing or unreadable directory gives 1.
	 */
	private static int getNewRunId(File infoDir) {
		int max = 1;
		String[] files = infoDir.list();
		if (files != null) {
			for (String file : files) {
				if (file.matches(REGEX)) {
					int id = Integer.parseInt(file.replaceAll(REGEX, "$1"));
					if (id >= max) {
						max = id + 1;
					}
				}
			}
		}
		return max;
	}

	public static void main(String[] args) {
		System.setProperty("file.encoding", "UTF-8");
		// Captured before logging is set up, so startup messages still reach the console after
		// stdout is redirected.
		PrintStream realOut = System.out;

		File psrvHome = guessHome(args);
		File logDir = new File(psrvHome, "logs");

		int runId = getNewRunId(new File(psrvHome, "runs/runs/PSRV"));
		try {
			// -installOnly runs the install command and returns before any log redirection or
			// server boot.
			if (guessInstallOnly(args)) {
				InstallCmd.main(args);
				return;
			}
			LogRedirector red = new LogRedirector("psrv-r" + runId, logDir);
			// With a roll size configured, the logging properties point at the same directory and
			// run-specific name, and redirected stdout uses the .out extension.
			if (LoggingPI.LOGGING_ROLL_SIZE.getSize(System.getProperties()) > 0) {
				System.setProperty("logging.baseDir", logDir.getAbsolutePath());
				System.setProperty("logging.filename", "psrv-r" + runId);
				System.out.println("Log rolling is enabled : rollSize = " + LoggingPI.LOGGING_ROLL_SIZE.getString());
				red.setStdOutExt(".out");
			}
			// Output is redirected unless -DredirectOutput=false is given.
			boolean dumpToStd = getDumpToStd();
			red.setupLogging(dumpToStd);
			if (!dumpToStd) {
				realOut.println("Writing stdout in " + red.getStdOutFile() + " and stderr in " + red.getStdErrFile());
				realOut.println("Use -DredirectOutput=false to keep std/err output");
			}
			logVersion();

			CSOptions opt = CSOptions.initFromArgs(new DefaultAppContext(), args);
			opt.updateAndPersist(opt.toConfig());
			handleDeprecatedStartupDelay(opt);

			new PsrvBoot(opt).launch();
			String url = opt.getServerUrl();

			realOut.println("You can access the web application at the following URL: " + url);
			// The browser opens only when the setting is on and the desktop is supported; a
			// failure is reported but does not stop the server.
			if (Settings.OPEN_BROWSER.get(opt.getConfig()) && Desktop.isDesktopSupported()) {
				realOut.println("Pointing your browser to " + url);
				try {
					Desktop.getDesktop().browse(new URI(url));
				} catch (IOException | UnsupportedOperationException e) {
					realOut.println("Could not open browser: " + e);
				}
			}
		} catch (ArgParser.UsageException e) {
			// Usage errors print only their message, other failures print the stack trace, and
			// both exit with status 1.
			realOut.println(e.getMessage());
			System.exit(1);
		} catch (Exception ex) {
			ex.printStackTrace(realOut);
			System.exit(1);
		}

	}

	private static boolean getDumpToStd() {
		return !getBoolean("redirectOutput", true);
	}
}
