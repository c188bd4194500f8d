/*
 * Implements "run", which starts a Java main class in a child JVM using the classpath of a server
 * process. Launch properties come from a saved alias file in the profile's commands directory when
 * no process option is given, otherwise from the server's /boot/launchInfo endpoint. The listed
 * jars are downloaded to a local directory; then either the properties and arguments are saved as
 * a new alias, or a java process is spawned with a classpath jar and the collected arguments.
 */
package com.dorsavia.psrv.cli.cmd;

import com.dorsavia.io.Files;
import com.dorsavia.launchutils.Downloader;
import com.dorsavia.launchutils.JavaProcessBuilder;
import com.dorsavia.launchutils.LaunchInfo;
import com.dorsavia.launchutils.ProgressInfo;
import com.dorsavia.psrv.cli.PsrvClient;
import com.dorsavia.psrv.cli.PsrvProfile;
import com.dorsavia.psrv.cli.files.CLISandBoxedFiles;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.InvalidUsageException;
import com.dorsavia.psrv.cli.tool.ParseContext;
import com.dorsavia.psrv.cli.tool.opt.BoolOption;
import com.dorsavia.psrv.cli.tool.opt.SimpleOption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

public class RunTool extends Command {

	public RunTool() {
		super("run", false);
		addArgument("arguments").setRepeatable(true).setOptional(true);
		setHelp("Allows to run a tool whose code is embedded in a module from the distribution"
				+ "\n\nExample: \n" + "  run -process BROKER com.dorsavia.util.ffs.FFSTool file"
				+ "\n\nYou can save a command alias, e.g."
				+ "\n  run -process BROKER -alias FFSTool -- -Dfoo=bar com.dorsavia.util.ffs.FFSTool"
				+ "\n  run FFSTool myFile");
		addOption(new SimpleOption("process").setHelp("Specifies the process whose classpath must be used"));
		addOption(new SimpleOption("jarDir")
				.setHelp("Specify an alternate directory for storing jars (default $HORIZON_HOME/Jars)"));
		addOption(new SimpleOption("alias").setHelp(
				"Create an alias instead of running the command. After that, you can directly run ALIAS without specifying classpath, main class and arguments "));
		addOption(new BoolOption("verbose").setHelp("Generate more output (e.g. downloading jars, command line...)"));
		addOption(new BoolOption("redirect").setHelp("Redirect program output to psrv-cli (for test purposes)"));
	}

	@Override
	protected void selfExecute(ParseContext context) throws Exception {
		
		String processId = (String) context.getOption("process");
		String jarDir = (String) context.getOption("jarDir");
		String alias = (String) context.getOption("alias");
		boolean verbose = context.getBool("verbose", false);
		boolean redirect = context.getBool("redirect", false);
								
		List<String> arguments = context.getArguments();

		PsrvClient clt = PsrvClient.get(this);
		SimpleClient http = clt.newHttpClient();
		Properties info = null;
		// Without -process the first argument names an alias; its saved arguments come first and
		// the rest of the command line is appended, so "run FFSTool myFile" gives the saved
		// options and class followed by myFile.
		if (processId == null) {
			if (arguments.isEmpty())
				throw new InvalidUsageException(this, "Unspecified process and command/class name");
			String cmd = arguments.remove(0);
			info = loadAlias(clt.getProfile(), cmd);
			if (info == null)
				throw new RuntimeException("Unknown command: " + cmd);
			List<String> savedArguments = readArgs(info);
			savedArguments.addAll(arguments);
			arguments = savedArguments;
		}

		// Reached only when -process was given, since the alias branch either sets info or throws.
		// The server's reply must load as properties with a classpath key and no error key.
		if (info == null) {
			String url = "/boot/launchInfo/" + processId;
			if (!clt.getProfile().isLoggedIn(this))
				throw new RuntimeException("Not logged in");

			info = new Properties();
			try (InputStream in = http.getAndOpen(url)) {
				info.load(in);
			}
			if (info.containsKey("error"))
				throw new RuntimeException(info.getProperty("error"));
			if (!info.containsKey("classpath"))
				throw new RuntimeException(info.toString());
		}

		// Progress is shown from one, so the first of 5 jars prints "(1/5) ...".
		Consumer<ProgressInfo> progress = verbose ? (i -> printf("(%d/%d) %s\n", i.current + 1, i.total, i.info)) : null;
		File localJarDir = jarDir == null ? clt.getJarDir() : CLISandBoxedFiles.file(this, jarDir);
		URL[] classpath = Downloader.buildClassPathWithInfo(new LaunchInfo(info), http.getUrl() + "/jars", localJarDir,
				progress, false);
		// The alias is saved only after the jars are downloaded, and no process is started then.
		if (alias != null) {
			saveLaunchInfo(clt.getProfile(), alias, info, arguments);
			return;
		}

		File cpJar = JavaProcessBuilder.createClasspathJar(classpath);
		// The arguments follow the classpath directly, so they carry any JVM options, then the
		// main class, then its own arguments.
		List<String> args = new ArrayList<>();
		args.add(JavaProcessBuilder.getJava());
		args.add("-classpath");
		args.add(cpJar.getAbsolutePath());
		args.addAll(arguments);
		if (verbose) {
			printf("Spawning process with args: %s\n", args);
		}

		ProcessBuilder pb = new ProcessBuilder(args);
		if (!redirect) {
			pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			pb.redirectInput(ProcessBuilder.Redirect.INHERIT);
		} else {
			// Only stdout is printed; an unread stderr pipe would block the child as well.
			pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		}

		Process ps = pb.start();
		// With redirect, the child's stdout is read until it closes, then printed.
		if(redirect)
			printf("%s", new String(Files.readFully(ps.getInputStream())));
		ps.waitFor();
	}

	/**
	 * Reads arg0, arg1, ... and stops at the first missing index, so with arg0 and arg2 but no
	 * arg1 only arg0's value is returned.
	 */
	private static List<String> readArgs(Properties info) {
		int i = 0;
		List<String> res = new ArrayList<>();
		for (;;) {
			String arg = info.getProperty("arg" + i++);
			if (arg == null)
				return res;
			res.add(arg);
		}
	}

	private Properties loadAlias(PsrvProfile profile, String cmd) throws IOException {
		checkAliasFormat(cmd);

		Path path = getAliasFile(profile, cmd);
		if (path.toFile().exists()) {
			Properties info = new Properties();
			try (BufferedInputStream in = new BufferedInputStream(java.nio.file.Files.newInputStream(path))) {
				info.load(in);
			}
			return info;
		}

		return null;
	}

	private Path getAliasFile(PsrvProfile profile, String cmd) {
		return profile.getDir().toPath().resolve("commands").resolve(cmd + ".properties");
	}

	/**
	 * Writes the arguments as arg0 to argN into the launch properties and stores them in
	 * commands/<alias>.properties under the profile directory, creating that directory when
	 * needed.
	 */
	private void saveLaunchInfo(PsrvProfile profile, String cmd, Properties info, List<String> arguments)
			throws IOException {
		checkAliasFormat(cmd);
		Path path = getAliasFile(profile, cmd);

		for (int i = 0; i < arguments.size(); i++)
			info.setProperty("arg" + i, arguments.get(i));

		Files.createEnclosingDir(path.toFile());
		try (BufferedOutputStream out = new BufferedOutputStream(java.nio.file.Files.newOutputStream(path))) {
			info.store(out, null);
		}
		printf("Saved command alias '%s'. You can now: run %s [...args]\n", cmd, cmd);
	}

	/**
	 * The pattern needs at least two characters, a word character first and then word characters
	 * or hyphens, so "a" is rejected and "FFS-Tool" accepted; dots and slashes cannot reach the
	 * alias file path.
	 */
	private void checkAliasFormat(String cmd) {
		if (!cmd.matches("\\w[\\w\\-_]+"))
			throw new RuntimeException("Invalid command name: " + cmd);
	}

}
