/*
 * Prepares and runs a child JVM for one client process in its own working directory under the
 * launcher root. forkLater does all the preparation at once: it creates directories, builds the
 * command line through createArgs, unpacks the dist configuration and removes a log4j.xml from the
 * working directory. It then returns a Callable that later starts the child, reports its PID,
 * optionally tees its output and waits for it to end. When the Callable ends, it kills a child
 * that is still running and disposes every AWT window. Unless noExit is set, it then exits the
 * launcher with the child's status.
 */
package com.dorsavia.launcher.gui;

import com.dorsavia.SysPI;
import com.dorsavia.agent.utils.ExtraLibUtil;
import com.dorsavia.agent.utils.GradleUtils;
import com.dorsavia.agent.utils.LoggerPropUtils;
import com.dorsavia.agent.utils.U;
import com.dorsavia.agent.utils.process.PidUtil;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.ixs.parse.VariableResolver;
import com.dorsavia.launchutils.DownloadSource;
import com.dorsavia.launchutils.Downloader;
import com.dorsavia.launchutils.JDKVersion;
import com.dorsavia.launchutils.JavaProcessBuilder;
import com.dorsavia.launchutils.LaunchInfo;
import com.dorsavia.launchutils.ProgressInfo;
import com.dorsavia.launchutils.TeeOutputStream;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.PropertyInfo;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ClientProcess
{
	private final static String DIST_CONF = "dist";
	private static final Log log = Logging.get(ClientProcess.class);
	
	private final GUILauncherOptions opt;
	private final VariableResolver variableResolver;
	private final Consumer<ProgressInfo> infoConsumer;
	private final File workDir;
	final File logDir;
	private final File stdOut;
	private final File stdErr;
	
	/**
	 * Set by forkLater; getArgs returns null until then.
	 */
	private List<String> args;
	/**
	 * Used only when redirectLogs is off; in that mode the child's stdout is piped instead.
	 */
	private ProcessBuilder.Redirect outRedirect;
	
	public ClientProcess(String processId, int runId, GUILauncherOptions opt, VariableResolver variableResolver, Consumer<ProgressInfo> infoConsumer)
	{
		this.opt = opt;
		this.variableResolver = variableResolver;
		this.infoConsumer = infoConsumer;
		this.workDir = new File(opt.getRootDir(), processId);
		this.logDir = new File(workDir, "logs");
		
		// Adding the date to the process id and run id keeps log names apart between runs, e.g. id
		// p1 and run 3 give p1-3-<date>.log and p1-3-<date>-stderr.log.
		String date = new SimpleDateFormat("yyyyMMdd-HHmm-ss").format(new Date());
		String base = processId + "-" + runId + "-" + date;
		stdOut = new File(logDir, base + ".log");
		stdErr = new File(logDir, base + "-stderr.log");
		// This default is replaced by INHERIT in createArgs when logging JVM args are produced.
		outRedirect = ProcessBuilder.Redirect.to(stdOut);
	}
	
	/**
	 * Preparation errors are thrown from here, before any child starts; errors inside the Callable
	 * are logged and rethrown to whoever calls it.
	 */
	Callable<Object> forkLater(Properties cmd, String jarURL, Properties cs, Consumer<Integer> pidConsumer) throws Exception
	{
		workDir.mkdirs();
		logDir.mkdirs();
		// The extra library directory sits under the shared root dir, not under the per-process
		// workDir.
		Files.createDirectories(getExtraLibDir());
		
		LaunchInfo info = new LaunchInfo(cmd);
		this.args = createArgs(jarURL, cs, info);
		unzipDistConf(info, jarURL);
		
		// A log4j configuration left in the working directory is not allowed
		deleteLog4j(workDir);
		
		return () -> {
			Process ps = null;
			// Stays -1 if the fork or the wait fails, and that is the status passed to
			// System.exit.
			int status = -1;
			try
			{    // Executing the jar with arguments
				// Every argument is evaluated again here. createArgs only evaluated the JVM args
				// from the launch info, so placeholders in the classpath, the user options and the
				// program args are resolved at launch.
				ps = fork(evaluateArgs(args));
				pidConsumer.accept(PidUtil.getPid(ps));
				
				// Piping blocks until the child closes its output. The child status is then
				// awaited in both modes.
				if (opt.redirectLogs) redirectToLogFile(ps);
				status = ps.waitFor();
			}
			catch (Throwable e)
			{
				log.error(e);
				throw e;
			}
			finally
			{
				// The child can only be alive here when waitFor did not return, for example after
				// an exception or an interruption.
				if (ps != null && ps.isAlive())
				{
					log.warn("Killing sub-process");
					ps.destroyForcibly();
				}
				Stream.of(Window.getWindows()).forEach(Window::dispose);
				// When exit happens inside finally, neither the null return nor a rethrown
				// exception reaches the caller.
				if (!opt.noExit) System.exit(status);
			}
			return null;
		};
	}

	public List<String> getArgs()
	{
		return args;
	}

	private void redirectToLogFile(Process ps) throws IOException
	{
		try (FileOutputStream logOut = new FileOutputStream(stdOut))
		{
			// Copies to the console and the stdout log file until the child closes its output. In
			// redirectLogs mode fork merges stderr into this same stream.
			Utils.pipe(ps.getInputStream(), new TeeOutputStream(System.out, logOut), false);
		}
	}
	
	/**
	 * Builds the command in a fixed order: the java executable, the launch info JVM args, logging
	 * flags, extra-library flags, -Dcs. and -Dpsrv. properties, the classpath, then user vmArgs
	 * and the vmargs system property, the main class and the program args.
	 */
	List<String> createArgs(String jarURL, Properties cs, LaunchInfo info) throws IOException
	{
		// Each -javaagent: arg is rewritten against the jar dir's canonical path; if that lookup
		// fails, the original arg is kept.
		List<String> jvmArgs = Stream.of(info.jvmArgs)
		                             .map(arg -> arg.startsWith("-javaagent:") ? processAgentArg(arg, info) : arg)
		                             .collect(Collectors.toList());
		
		List<String> args = new ArrayList<>();
		
		args.add(JavaProcessBuilder.getJava());
		
		jvmArgs.stream().map(variableResolver::evaluate).map(JavaProcessBuilder::addBackslashIfWindows).forEach(args::add);
		
		List<String> loggingJvmArgs = LoggerPropUtils.toLoggingJvmArgs(getLoggingProps(info), logDir, stdOut.getName());
		args.addAll(loggingJvmArgs);
		// The logging flags give the child logDir and the stdOut file name, so the launcher stops
		// redirecting the child's stdout into that same file.
		if (!loggingJvmArgs.isEmpty()) outRedirect = ProcessBuilder.Redirect.INHERIT;
		
		args.addAll(ExtraLibUtil.getVMFlags(info, getExtraLibDir()));
		args.addAll(propsToJvmArgs(cs));
		
		args.addAll(extractPsrvInfo(info.getInfo()));
		
		args.add("-classpath");
		// The value is either a classpath jar path or an @argfile reference, which keeps the
		// command line short however many entries there are.
		String classpath = addClasspathArg(info, jarURL);
		args.add(classpath);
		
		args.addAll(opt.vmArgs);
		String vmargs = System.getProperty("vmargs");
		// vmargs is added as one argument, so several options packed into one value are not split.
		if (vmargs != null && !vmargs.isEmpty())
		{
			log.info("found vmargs to add to the command line: %s", vmargs);
			log.warn("Injection of JVM arg via system property is deprecated. You can do the same with regular option: --jvm-arg '%s'", vmargs);
			args.add(vmargs);
		}
		
		args.add(info.mainClass);
		args.addAll(Arrays.asList(info.args));
		return args;
	}

	private Map<?, ?> getLoggingProps(LaunchInfo launchInfo)
	{
		Properties info = launchInfo.getInfo();
		Map<String, String> ret = new HashMap<>();
		for (PropertyInfo pi : Arrays.asList(
				SysPI.LOGGING_ROLL_SIZE,
				SysPI.LOGGING_MAX_FILES,
				SysPI.LOGGING_COMPRESS_WHEN_ROLLING
		))
		{
			// Only properties set in the launch info are passed on, keyed by each PropertyInfo's
			// name.
			if (pi.isSet(info)) ret.put(pi.name, pi.getString(info));
		}
		return ret;
	}

	private void deleteLog4j(File workDir)
	{
		Path log4jFile = workDir.toPath().resolve("log4j.xml");
		try
		{
			Files.deleteIfExists(log4jFile);
		}
		catch (IOException e) { log.warn(e, "Failed to clean workDir"); }
	}
	
	private String addClasspathArg(LaunchInfo info, String jarURL) throws IOException
	{
		URL[] classpath = Downloader.buildClassPathWithInfo(info, jarURL, opt.getJarDir(), infoConsumer, opt.sameClassPath);
		
		List<Path> extraClasspath = ExtraLibUtil.prepareExtraClasspath(
				info, getExtraLibDir(), opt.getRootUrl(), DownloadSource.HTTP, infoConsumer
		);
		
		// we add working directory and conf dir to classpath
		URL[] fullClasspath = completeClasspath(classpath, extraClasspath);
		log.info("Sorted classpath:");
		// Sorting applies only to the log output; the classpath order passed on is unchanged.
		Stream.of(fullClasspath).sorted(Comparator.comparing(URL::toString)).forEach(log::info);
		
		// The java launcher reads @argfiles only from Java 9 on, so Java 8 and earlier get a
		// classpath jar instead.
		if (JDKVersion.getJdkVersionInt() <= 8)
		{
			File cpJar = JavaProcessBuilder.createClasspathJar(fullClasspath);
			return cpJar.getAbsolutePath();
		}
		else
		{
			File argFile = JavaProcessBuilder.createClasspathArgFile(fullClasspath);
			return "@" + argFile.getAbsolutePath();
		}
	}

	private URL[] completeClasspath(URL[] jarClasspath, List<Path> extraClasspath)
	{
		List<URL> result = new ArrayList<>();
		Collections.addAll(result, jarClasspath);
		Path wd = workDir.toPath();
		for (Path path : extraClasspath) result.add(toURL(path));
		// Entries go in this order: downloaded jars, extra libs, workDir, then workDir/conf.
		// Classes and resources in the jars therefore win over same-named files in the working
		// directory.
		result.add(toURL(wd));
		result.add(toURL(wd.resolve("conf")));
		return result.toArray(new URL[0]);
	}

	private URL toURL(Path path)
	{
		try
		{
			return path.toUri().toURL();
		}
		catch (MalformedURLException e)
		{
			// Path.toUri gives an absolute URI, so this is unchecked in practice and is wrapped
			// only to keep the method free of checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
	private void unzipDistConf(LaunchInfo info, final String jarURL) throws IOException
	{
		boolean hasDistConf = Stream.of(info.getExtraConfs()).anyMatch(extraConf -> DIST_CONF.equals(extraConf));
		// Only launches that list "dist" among their extra confs have a dist configuration to
		// unpack.
		if (!hasDistConf) return;
		
		List<File> extraFiles = Downloader.getExtraFiles(info, jarURL, opt.getJarDir(), DIST_CONF, infoConsumer);

		// DistFileCache is used to store the hash of each extra file.
		DistFileCache cache = new DistFileCache(workDir.toPath().resolve("distConf.cache"), info::getSHA1);
		
		// Extra file are only unzipped if hashes have changed. Indeed, unzipping may overwrite modified files.
		Properties inputParam = extractExtBuilderParam(info.getInfo());
		cache.setInputParam(inputParam);
		
		// The callback runs only when the cache reports a change. It receives the changed file
		// list and the ext-builder params wrapped as a PtyConfig.
		boolean changed = cache.unzipIfChanged(extraFiles, files -> unzipFiles(new PtyConfig(inputParam), files));
		if (!changed) log.info("No changes detected in the dist configuration, nothing to unzip.");
	}
	
	private Properties extractExtBuilderParam(Properties launchInfo)
	{
		Properties res = new Properties();
		// Copies only keys that the ext-builder schema declares and that the launch info actually
		// sets.
		for (Property<?> property : U.ExtBuilder._SCHEMA.getProperties())
		{
			String propName = property.getName();
			String value = launchInfo.getProperty(propName);
			if (value != null) res.setProperty(propName, value);
		}
		
		return res;
	}
	
	private void unzipFiles(Config extBuilder, List<File> extraFiles)
	{
		List<File> distributionExtraFiles = new ArrayList<>();
		List<File> artifactsExtraFiles = new ArrayList<>();
		// A name such as a-hmm-client-2.zip counts as a distribution file. Anything else,
		// including any non-zip, is an artifact.
		Pattern pattern = Pattern.compile(".*hmm-client-.*\\.zip");
		for (File f : extraFiles)
		{
			if (pattern.matcher(f.getName()).matches()) distributionExtraFiles.add(f);
			else artifactsExtraFiles.add(f);
		}
		
		log.info("Found " + distributionExtraFiles.size() + " distribution file(s)");
		
		if (log.isDebugEnabled())
			distributionExtraFiles.forEach(f -> log.debug("Found distribution file: " + f.getName()));
		
		// Artifacts go into workDir before distribution files, each group through its own
		// installer.
		ResourceInstaller installer = new ResourceInstaller(artifactsExtraFiles);
		installer.install(workDir);
		
		installer = new ResourceInstaller(distributionExtraFiles);
		installer.install(workDir);
		
		Path extBuilderDir = workDir.toPath().resolve("ext-builder");
		// Patching happens only when unpacking produced an ext-builder directory.
		if (Files.isDirectory(extBuilderDir))
			new AlgoFilePatcher(modifyDistribution(extBuilder)).patchFiles(extBuilderDir);
	}
	
	/** Overrides the gradle distribution URL set in {@code gradle-wrapper.properties} of the client. */
	private UnaryOperator<String> modifyDistribution(Config conf)
	{
		// The patcher calls this once for each wrapper file, with its current distributionUrl,
		// which may be null.
		return distribUri -> GradleUtils.modifyDistribUri(distribUri, conf, opt.getRootUrl());
	}
	
	private Collection<? extends String> propsToJvmArgs(Properties cs)
	{
		// Each entry becomes -Dcs.<key>=<value>, e.g. key port and value 80 give -Dcs.port=80.
		// Values are not quoted.
		return cs.entrySet().stream()
		         .map(e -> "-Dcs." + e.getKey() + "=" + e.getValue())
		         .collect(Collectors.toList());
	}
	
	private String processAgentArg(String arg, LaunchInfo info)
	{
		try
		{
			return JavaProcessBuilder.processAgentArg(arg, info, opt.getJarDir().getCanonicalPath());
		}
		catch (IOException e)
		{
			log.error(e);
			// If resolving the jar dir fails, the agent arg is passed through unchanged, so the
			// launch still goes ahead.
			return arg;
		}
	}
	
	private List<String> evaluateArgs(List<String> args)
	{
		return args.stream().map(variableResolver::evaluate).collect(Collectors.toList());
	}
	
	private Process fork(List<String> args) throws IOException
	{
		ProcessBuilder pb = new ProcessBuilder(args);
		pb.directory(workDir);
		log.info("Forking process: " + args);
		log.info("Setting working directory: " + workDir);
		
		// With redirectLogs, stderr is merged into stdout and piped back for redirectToLogFile.
		// Otherwise stdout follows outRedirect and stderr goes to its own file.
		if (opt.redirectLogs)
		{
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
		}
		else
		{
			pb.redirectOutput(outRedirect);
			// Redirecting to a File truncates any content it already had.
			pb.redirectError(stdErr);
		}

		return pb.start();
	}
	
	private List<String> extractPsrvInfo(Properties cmd)
	{
		List<String> args = new ArrayList<>();
		
		//modify the jvm arguments with psrv.xxxxxxx properties
		for (String key : PropertiesUtils.filterByPrefix("psrv.", cmd, false))
		{
			// Each key is read back from cmd and passed on as it stands, e.g. psrv.port=80 becomes
			// -Dpsrv.port=80.
			args.add("-D" + key + "=" + cmd.getProperty(key));
		}
		return args;
	}

	private Path getExtraLibDir()
	{
		// Resolved under the root dir, so every process id shares the same extraLibs directory.
		return opt.getRootDir().toPath().resolve("extraLibs");
	}
}
