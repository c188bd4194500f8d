/*
 * Launches a monitored Java process for a start request received over a bus socket. exec wraps
 * exec0 and ends the reply with a one-byte status, while exec0 may write progress records to the
 * same stream during jar downloads. exec0 resolves the java executable and builds JVM arguments
 * from the launch info and run variables. It then downloads the classpath, adds secure-property,
 * environment and logging flags, prepares the run directory, and hands a ProcessBuilder to a Run,
 * which starts it. A command line that is too long has its classpath replaced by a classpath jar.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.LocalRunInfo;
import com.dorsavia.agent.Run;
import com.dorsavia.agent.utils.ExtraLibUtil;
import com.dorsavia.agent.utils.LoggerPropUtils;
import com.dorsavia.ibus.P2PSlaveSocket;
import com.dorsavia.io.IO;
import com.dorsavia.io.StackSerializer;
import com.dorsavia.ixs.parse.PropertiesResolver;
import com.dorsavia.launchutils.DownloadSource;
import com.dorsavia.launchutils.Downloader;
import com.dorsavia.launchutils.JavaProcessBuilder;
import com.dorsavia.launchutils.LaunchInfo;
import com.dorsavia.launchutils.ProgressInfo;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.CS;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.zip.FileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Start {

    /**
     * Record codes on the reply stream. Progress is followed by two ints and a string, error by a
     * serialized throwable, and success by nothing.
     */
    public static final int ITEM_PROGRESS = 1;
    public static final int ITEM_ERROR = 2;
    public static final int ITEM_SUCCESS = 0;

    private static final Log log = Logging.get(Start.class);

    private final Agent parent;

    public Start(Agent agent) {
        this.parent = agent;
    }

    /**
     * Send 1 byte: 0 for success, non-zero for failure
     *
     * @param s
     * @param msg
     * @throws IOException
     */
    public void exec(P2PSlaveSocket s, Map<?, ?> msg) throws IOException {
        OutputStream out = new BufferedOutputStream(s.getOutputStream());
        try {
            exec0(out, msg);
            out.write(ITEM_SUCCESS);
        } catch (Throwable t) {
            log.error(t);
            out.write(ITEM_ERROR);
            new StackSerializer().serialize(t, out);
        } finally {
            // Closing flushes the buffered status and also closes the socket's output stream, and
            // it runs in finally even if a write fails.
            out.close();
        }
    }

    public void exec0(OutputStream out, Map<?, ?> msg) throws IOException {
        Properties cmd = new Properties();
        // Properties is a Hashtable, so a null value anywhere in msg makes putAll throw
        // NullPointerException.
        cmd.putAll(msg);

        String processId = (String) cmd.get("processId");
        File processDir = new File(parent.getProcessDir(), processId);
        FileUtil.mkdirs(processDir);

        String customRunDirParam = (String) cmd.get("customRunDir");
        File customRunDir = customRunDirParam != null ? new File(customRunDirParam) : null;
        if (customRunDir != null) {
            FileUtil.mkdirs(customRunDir);
        }

        // Both values must be Integers, and a missing key fails with NullPointerException on
        // unboxing.
        int runId = (Integer) cmd.get("runId");
        int jdkVersion = (Integer) cmd.get("jdkVersion");
        // getProperty also falls back to the default when the stored value is not a String.
        String javaExe = cmd.getProperty("javaExe", "java");
        String jdkToolVersion = cmd.getProperty("jdkToolVersion");
        if (jdkToolVersion != null && !jdkToolVersion.isEmpty()) {
            try {
                String ex = resolveJDK(jdkToolVersion);
                if (ex != null) {
                    javaExe = ex;
                }
            } catch (Exception e) {
                log.error(e);
            }
        }

        // This check follows JDK resolution, so a tool may be fetched even when the start is then
        // refused.
        if (parent.isRunning(processId)) {
            throw new IllegalStateException("Process is still running");
        }
        boolean cleanDir = Boolean.TRUE.equals(cmd.get("cleanDir"));
        String jarURL = parent.getVariableResolver().evaluate("${jarURL}");
        log.info("Start process %s with run ID %s - jarURL = %s", processId, runId, jarURL);

        LaunchInfo info = new LaunchInfo(cmd);

        // resolve available variables
        Instant startTime = parent.now();
        // runId 7 is formatted as "007", the start time follows the yyyyMMdd-HHmm-ss pattern, and
        // backslashes in the log directory become forward slashes. The agent's resolver is set as
        // the delegate for names this resolver does not define.
        PropertiesResolver runResolver = new PropertiesResolver(PropUtils.create(
                "runId", String.format("%03d", runId),
                "startTime", new SimpleDateFormat("yyyyMMdd-HHmm-ss").format(Date.from(startTime)),
                "logDir", parent.getProcessLogDir(processId, true).getAbsolutePath().replace('\\', '/'),
                "processId", processId,
                "jdkVersion", jdkVersion
        ));
        runResolver.setDelegate(parent.getVariableResolver());
        // Each argument has any -javaagent path rewritten first, then its variables resolved, then
        // the Windows backslash handling applied.
        List<String> jvmArgs = Stream.of(info.jvmArgs)
                .map(arg -> processAgentArg(arg, info))
                .map(runResolver::evaluate)
                .map(JavaProcessBuilder::addBackslashIfWindows)
                .collect(Collectors.toList());

        // Each progress record is flushed at once so the requester sees progress while downloads
        // are still running.
        Consumer<ProgressInfo> progressInfoConsumer = i -> {
            try {
                out.write(ITEM_PROGRESS);
                IO.writeInt(out, i.current);
                IO.writeInt(out, i.total);
                IO.writeString(out, i.info);
                out.flush();
            } catch (Exception e) {
                log.error(e);
            }
        };

        DownloadSource source = DownloadSource.HTTP;
        // In acceptor mode jars are fetched over the bus with the "downloadJar" command instead of
        // HTTP.
        if (parent.opt.isAcceptor()) {
            source = new IbusDownload("downloadJar", parent.bus, parent.getSrvId());
        }

        ArrayList<String> classpath = Downloader.prepareClasspath(info, parent.getJarDir(), jarURL, parent.opt.isLocal(), source,
                progressInfoConsumer);
        List<Path> extraClasspath = ExtraLibUtil.prepareExtraClasspath(info, parent.getExtraLibDir(),
                parent.getVariableResolver().evaluate("${url}"),
                source,
                progressInfoConsumer);
        for (Path path : extraClasspath) {
            classpath.add(path.toString());
        }

        Properties secureProperties = null;
        // The auth token is handed to the Run instead of being put on the command line, and the
        // JVM only gets a flag telling it to read secure properties.
        if (cmd.containsKey("authToken")) {
            // use secure properties - pass properties to run and annotate jvmArgs
            secureProperties = new Properties();
            secureProperties.put("authToken", cmd.get("authToken"));
            jvmArgs.add(toSysProp("cs." + CS.READ_SECURE_PROPERTIES, "true"));
        }
        jvmArgs.addAll(ExtraLibUtil.getVMFlags(info, parent.getExtraLibDir()));

        Map<?, ?> envInfo = (Map) cmd.get("processEnvInfo");
        if (envInfo != null) {
            // Each environment entry becomes -Dpsrv.<key>=<value>.
            envInfo.forEach((k, v) -> jvmArgs.add(toSysProp("psrv." + k, v)));
        }

        File processLogDir = parent.getProcessLogDir(processId, false);
        // The run directory is prepared only after downloads succeed, so a failed download leaves
        // the staged upload directory in place.
        LocalRunInfo runInfo = RunUtils.prepare(startTime, parent.getHostId(), processDir, customRunDir, processLogDir, runId, cleanDir);

        // logging configuration, relative to the stdout file location
        Path path = runInfo.toPath(runInfo.stdout);
        // Logging paths are built relative to the directory and file name of the run's stdout.
        List<String> loggingJvmArgs = LoggerPropUtils.toLoggingJvmArgs((Map) msg.get("logging"), path.getParent(), path.getFileName());
        jvmArgs.addAll(loggingJvmArgs);

        // The JVM arguments pass through the agent resolver before createArgs, and then the whole
        // list, classpath and application arguments included, passes through it again.
        List<String> args = createArgs(javaExe, info, evaluateArgs(jvmArgs), classpath);
        args = evaluateArgs(args);
        // The full command line is recorded before any classpath shortening, so the record keeps
        // the complete classpath.
        runInfo.cmdline = args;

        ProcessBuilder pb = new ProcessBuilder(safeClasspathArgs(args, "processId=" + processId + " runId=" + runId));
        // The "environmentVar" entry must be present, and its keys and values are stringified and
        // trimmed.
        pb.directory(runInfo.runDir.toFile());
        ((Map<?, ?>) msg.get("environmentVar")).forEach((key, value) ->
                pb.environment().put(String.valueOf(key).trim(), String.valueOf(value).trim())
        );

        // Output goes one of three ways. It is merged into a pipe, or stdout is inherited from the
        // agent with stderr sent to a file when logging flags are set, or both streams go to the
        // run's files.
        boolean redirectToStdErr = Run.REDIRECT_TO_STD_ERR.getBoolean(info.getInfo());
        if (redirectToStdErr) {
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.PIPE);
        } else if (!loggingJvmArgs.isEmpty()) {
            pb.redirectError(runInfo.toFile(runInfo.stderr));
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        } else {
            pb.redirectError(runInfo.toFile(runInfo.stderr));
            pb.redirectOutput(runInfo.toFile(runInfo.stdout));
        }

        // Passing pb::start lets the Run create the process itself when run.start is called.
        Run run = new Run(parent, runInfo, secureProperties, redirectToStdErr,
                pb.redirectOutput(), pb.redirectError(), pb::start);
        run.start();
    }


    /**
     * Search given JDK for the java command and return this command.
     *
     * @param version the JDK tool version
     * @return the absolute path of the java command, or null if not found
     */
    private String resolveJDK(String version) throws IOException {
        // The JDK directory comes from the tool repository under the name "jdk" and the requested
        // version.
        Path jdk = parent.getToolRepo().require("jdk", version);
        JDKResolver resolver = new JDKResolver(jdk);
        // A depth of 3 reaches jdk/bin/java at depth 2 and jdk/jre/bin/java at depth 3, and no
        // options are given, so symbolic links are not followed.
        Files.walkFileTree(jdk, Collections.emptySet(), 3, resolver);
        Path cmd = resolver.getJavaCommand();
        if (cmd == null) {
            log.error("Did not find java command under %s", jdk);
            return null;
        } else {
            return cmd.toFile().getAbsolutePath();
        }
    }

    private List<String> createArgs(String javaExe, LaunchInfo info, List<String> jvmArgs, List<String> classpath) {
        // The extra 8 slots cover the executable, the -classpath pair and the main class, with
        // room to spare.
        List<String> args = new ArrayList<>(jvmArgs.size() + info.args.length + 8);
        args.add(javaExe);
        args.addAll(jvmArgs);
        if (!classpath.isEmpty()) {
            args.add("-classpath");
            args.add(String.join(File.pathSeparator, classpath));
        }
        args.add(info.mainClass);
        args.addAll(Arrays.asList(info.args));
        return args;
    }

    private List<String> safeClasspathArgs(List<String> args, String processDisplayName) throws IOException {
        // keep the command line below the maximum length
        if (args.stream().mapToInt(String::length).sum() + args.size() < 32768) {
            return args;
        }
        List<String> patchedArgs = new ArrayList<>(args);
        int cpArgIndex = patchedArgs.indexOf("-classpath");
        if (cpArgIndex >= 0) {
            int cpIndex = cpArgIndex + 1;
            // shorten command line by replacing the classpath with a classpath jar
            String classpathArg = patchedArgs.get(cpIndex);
            // Each classpath entry becomes a file URL, and relative entries resolve against the
            // agent's working directory.
            URL[] urls = Stream.of(classpathArg.split(File.pathSeparator))
                    .map(this::pathToUrl)
                    .toArray(URL[]::new);
            File classpathJar = JavaProcessBuilder.createClasspathJar(urls);
            // Only the value after -classpath is swapped for the jar path; the other arguments
            // keep their positions.
            patchedArgs.set(cpIndex, classpathJar.getAbsolutePath());
        } else {
            log.warn("No classpath found, cannot shorten command line for " + processDisplayName);
        }
        return patchedArgs;
    }

    /**
     * The checked exception is wrapped so the method can be used inside a stream.
     */
    private URL pathToUrl(String s) {
        try {
            return new File(s).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    private String toSysProp(Object name, Object value) {
        return "-D" + name + "=" + value;
    }

    /**
     * Only -javaagent: arguments are rewritten. Local mode uses the server jar path and other
     * modes use the agent's canonical jar directory. On an IOException the argument passes through
     * unchanged.
     */
    private String processAgentArg(String arg, LaunchInfo info) {
        if (!arg.startsWith("-javaagent:")) {
            return arg;
        }
        try {
            String jarDir = parent.opt.isLocal() ? info.serverJarPath : parent.getJarDir().getCanonicalPath();
            return JavaProcessBuilder.processAgentArg(arg, info, jarDir);
        } catch (IOException e) {
            log.error(e);
            return arg;
        }
    }

    public List<String> evaluateArgs(List<String> args) {
        ArrayList<String> res = new ArrayList<>();
        for (String arg : args) {
            res.add(evaluate(arg));
        }
        return res;
    }

    private String evaluate(String arg) {
        return parent.getVariableResolver().evaluate(arg);
    }
}
