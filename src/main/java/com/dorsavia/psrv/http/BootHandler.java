/*
 * Serves HTTP routes that hand out bootstrap material to agents, remote GUI launchers and build
 * tooling. The material includes launch commands serialized as java.util.Properties bytes, jars
 * generated from classpath recipes, install and start scripts, and project zip bundles. Launch
 * commands come from LauncherBuilder as string maps, which this handler extends and then
 * serializes through propsToBytes. Generated jar paths are cached per recipe in agentJars and
 * reused by later requests. Ext-builder lookup picks the newest matching dependency revision; both
 * the redirect route and the two root-zip routes use it.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.utils.U;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.io.Files;
import com.dorsavia.launcher.gui.RemoteGuiLauncher;
import com.dorsavia.launchutils.Utils;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.LauncherBuilder;
import com.dorsavia.psrv.api.Dependency;
import com.dorsavia.psrv.api.LauncherBootQuery;
import com.dorsavia.psrv.api.util.RevisionComparator;
import com.dorsavia.psrv.audit.AuditAction;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.Process;
import com.dorsavia.psrv.repo.RepoInstance;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.tools.repo.JDKUtil;
import com.dorsavia.psrv.tools.repo.ToolsRepo;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.JavaLauncher;
import com.dorsavia.psrv.util.Maps;
import com.dorsavia.psrv.util.RootProjectBuilder;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.soa.FailoverInfo;
import com.dorsavia.soa.config.ConfigService;
import com.dorsavia.soa.config.ProcessConfig;
import com.dorsavia.util.Empty;

import flak.Query;
import flak.Request;
import flak.Response;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.LoginNotRequired;
import flak.login.WithAnyPermission;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

/**
 * Every route except launchInfo carries LoginNotRequired; launchInfo requires START_STOP or
 * MONITOR permission.
 */
public class BootHandler extends AbstractHandler {

    private static final Log log = Logging.get(BootHandler.class);
    /**
     * Default for query parameters absent in /boot. A hostId equal to it is left out of the args,
     * but host and home are passed through literally, so a client sees "-host MISSING" when host
     * is omitted.
     */
    private static final String MISSING = "MISSING";
    /**
     * Maps a recipe name to the path string of its generated jar. computeIfAbsent on the
     * synchronized wrapper runs under the map lock, so concurrent requests build a recipe once and
     * then share its path.
     */
    private final Map<String, String> agentJars = Collections.synchronizedMap(new HashMap<>());
    /**
     * Incremented on each remote GUI launch that passes query parsing, so clientProcessId values
     * differ within one server run, e.g. "p1-3-alice".
     */
    private final AtomicInteger clientCounter = new AtomicInteger();
    private final boolean useHttps;
    /**
     * Null until setLauncherInfo is called; passed unchanged to every createLauncher call.
     */
    private Properties launcherInfo;

    public BootHandler(ProcessServer srv) {
        super(srv);
        useHttps = srv.opt.useHttps();
        // A classpath with more than one entry counts as a non-jar run.
        if (!isExecutableJar()) {
            log.info("Process server is running in debug mode");
        }
    }

    /**
     * True when java.class.path has exactly one entry, which is how java -jar sets it; IDE and
     * test runs list many entries.
     */
    public static boolean isExecutableJar() {
        String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
        return cp.length == 1;
    }

    /**
     * Plain substring test on the whole classpath, so any entry whose path contains "junit"
     * matches.
     */
    public static boolean isJunit() {
        return System.getProperty("java.class.path").contains("junit");
    }

    /**
     * Returns the single classpath entry, i.e. the jar path, or null when the classpath has
     * several entries.
     */
    public static String getRunningPsrvJar() {
        if (isExecutableJar()) return System.getProperty("java.class.path");
        return null;
    }

    /**
     * Builds <jar cache>/boot/<recipe>.jar. The resource /lib/<recipe> lists one classpath
     * resource per line, and each is copied in under exactly that name. It overwrites any earlier
     * file and returns the path as a string. Under JUnit it writes a zero-length file instead,
     * which getBootProperties detects by its length.
     */
    private String createJarFromRecipe(String recipe) {
        Path jarDir = getJarDir();
        File file = jarDir.resolve(recipe + ".jar").toFile();
        if (isJunit()) {
            log.warn("Not creating %s jar because PSRV is run by JUnit", recipe);
            try {
                Files.store(file, Empty.BYTE_ARRAY);
            } catch (IOException e) {
                throw ExceptUtils.rethrow(e);
            }
            return file.toString();
        }
        // The recipe list is required, while the manifest resource below is optional and only
        // triggers a warning when absent.
        InputStream is = getClass().getResourceAsStream("/lib/" + recipe);
        if (is == null) {
            throw new IllegalStateException("No recipe: " + recipe + " found");
        }
        // The manifest is written before any listed entry so it is the first entry, which is where
        // JarInputStream looks for it.
        InputStream mf = getClass().getResourceAsStream("/lib/" + recipe + "-MANIFEST.MF");
        try (BufferedReader buffer = new BufferedReader(new InputStreamReader(is))) {
            long begin = System.currentTimeMillis();
            // newOutputStream fails if the boot directory does not exist yet.
            FileUtil.mkdirs(file.getParentFile());
            try (JarOutputStream zip = new JarOutputStream(java.nio.file.Files.newOutputStream(file.toPath()))) {
                if (mf != null) {
                    zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                    Utils.pipe(mf, zip, false);
                } else {
                    log.warn("No META-INF/MANIFEST.MF written for " + recipe);
                }
                // Lines are streamed lazily from the recipe. A listed resource that cannot be
                // found aborts the build partway, leaving a partial file on disk.
                buffer.lines().forEach(ThrowingConsumer.as(entry -> {
                    try (InputStream fin = getClass().getResourceAsStream("/" + entry)) {
                        if (fin == null) {
                            throw new FileNotFoundException("Entry not found: " + entry);
                        }
                        zip.putNextEntry(new ZipEntry(entry));
                        zip.write(Utils.readFully(fin));
                    }
                }));
            }
            log.info("Generated %s in %d ms.", file, System.currentTimeMillis() - begin);
            return file.toString();
        } catch (IOException e) {
            // IO failures surface as IllegalStateException, so computeIfAbsent stores nothing and
            // the next request retries the build.
            throw new IllegalStateException("Unable to create jar from recipe: " + recipe, e);
        }
    }

    /**
     * Agent boot command. Example: host=h1&hostId=7&home=%2Fopt%2Fa gives args "-host h1 -port
     * <agentPort> -home /opt/a -hostId 7".
     */
    @Route("/boot")
    @LoginNotRequired
    public byte[] getBootProperties(Query q) throws IOException {
        JavaLauncher launcher = new JavaLauncher(Agent.class);
        launcher.setClassPath(agentJars.computeIfAbsent("psrv-agent-ibus", this::createJarFromRecipe));
        // The zero-length JUnit jar would start nothing, so the agent gets the running classpath
        // instead.
        if (new File(launcher.getClassPath()).length() == 0) {
            log.warn("Generated jar is empty. Replacing with current classpath");
            launcher.setClassPath(System.getProperty("java.class.path"));
        }
        Map<String, Object> p = LauncherBuilder.createCommand(launcher, srv, null);
        String host = q.get("host", MISSING);
        String hostId = q.get("hostId", MISSING);
        // Only home is URL-decoded here, as UTF-8; a literal '+' in it becomes a space.
        String home = URLDecoder.decode(q.get("home", MISSING), "UTF-8");
        String cmdLineArgs = "-host " + host + " -port " + srv.opt.getAgentPort() + " -home " + home;
        if (!MISSING.equals(hostId)) {
            cmdLineArgs += " -hostId " + hostId;
        }
        p.put("args", cmdLineArgs);
        return propsToBytes(p);
    }

    /**
     * GUI launcher boot command. When failover is configured, it adds the backup host address for
     * the requested network (default "default") and the backup HTTP port; otherwise extra info
     * stays null.
     */
    @Route("/remote-boot")
    @LoginNotRequired
    public byte[] getLauncherBootProperties(Query q) throws IOException {
        JavaLauncher launcher = new JavaLauncher(RemoteGuiLauncher.class);
        launcher.setClassPath(agentJars.computeIfAbsent("psrv-gui-launcher", this::createJarFromRecipe));
        Properties info = null;
        FailoverInfo failoverInfo = srv.getFailoverManager().getFailoverInfo();
        if (failoverInfo != null) {
            info = new Properties();
            String network = q.get("network", "default");
            info.put("backup.host", failoverInfo.getBackup().getHostInfo().getAddressFromNetwork(network));
            info.put("backup.http.port", failoverInfo.getBackup().getMeta(S.FailoverInfo.BACKUP_HTTP_PORT.getName()));
        }
        return propsToBytes(LauncherBuilder.createCommand(launcher, srv, info));
    }

    /**
     * Returns the process configuration as XML, only for GUI processes. It blocks on the config
     * service result with a 30000 timeout argument.
     */
    @Route("/launcher-config/:processId")
    @LoginNotRequired
    public String getConfig(String processId) throws Exception {
        Process process = srv.getEnvironment().getProcess(processId);
        if (!isGuiContainer(process)) {
            throw new RuntimeException("Only allowed for GUI processes");
        }
        return srv.getContext()
                  .queryService(ConfigService.class)
                  .thenCompose(s -> s.getConfig(processId, null))
                  .thenApply(ProcessConfig::toXML)
                  .get(30000);
    }

    /**
     * Lists GUI processes as indexed keys: with two processes it writes process.0.id,
     * process.0.name, process.1.id, process.1.name and process.len=2. With none it writes only
     * process.len=0.
     */
    @Route("/launcher-boot")
    @LoginNotRequired
    public byte[] getGuiContainerProcessIds() throws IOException {
        Properties list = new Properties();
        List<Process> guiContainers = srv.getEnvironment().streamProcesses()
                                         .filter(BootHandler::isGuiContainer)
                                         .collect(Collectors.toList());
        for (int i = 0; i < guiContainers.size(); i++) {
            Process process = guiContainers.get(i);
            list.setProperty("process." + i + ".id", process.getId());
            list.setProperty("process." + i + ".name", process.getName());
        }
        list.setProperty("process.len", String.valueOf(guiContainers.size()));
        return propsToBytes(list);
    }

    /**
     * With no processId, or "AGENT" in any case, it returns the name of the directory holding the
     * latest jdk archive for the system. For /x/jdk/d1/a.zip that is "d1". Otherwise it returns a
     * JDK compatible with the process's version.
     */
    @Route("/api/whichJDK")
    @LoginNotRequired
    public String getJDKVersionForProcess(Query q) {
        String processId = q.get("processId");
        String system = q.get("system");
        ToolsRepo repo = srv.web.getTools();
        if (processId == null || "AGENT".equalsIgnoreCase(processId)) {
            return repo.getLatestArchive("jdk", system).toFile().getParentFile().getName();
        }
        Process ps = env.getProcess(processId);
        return JDKUtil.getCompatibleJDK(repo, system, ps.getJdkVersion(env));
    }

    /**
     * Never fails over HTTP for launch errors; getLauncherBootProperties0 turns them into an
     * "error" property.
     */
    @Route("/launcher-boot/:processId")
    @LoginNotRequired
    public byte[] getLauncherBootProperties(Query q, String processId) throws Exception {
        return propsToBytes(getLauncherBootProperties0(q, processId));
    }

    /**
     * Bare launch command: system defaults to "linux-x64". Unlike /launcher-boot, it adds no env,
     * failover, extra libs or logging sections.
     */
    @WithAnyPermission({"START_STOP", "MONITOR"})
    @Route("/boot/launchInfo/:processId")
    public byte[] getLaunchInfo(Query q, String processId) throws IOException {
        Process process = env.getProcess(processId);
        JavaLauncher launcher = LauncherBuilder.createLauncher(process, process.getJdkVersion(env), q.get("system", "linux-x64"), srv, ActivityManager.DUMMY, null, null, null, launcherInfo);
        return propsToBytes(LauncherBuilder.createCommand(launcher, srv, null));
    }

    /**
     * Builds the full remote GUI launch command. Any exception inside the try, including a non-GUI
     * process or a JDK mismatch, yields a map holding only "error" = e.toString().
     * QueryHelper.read sits outside the try, so query parsing errors propagate instead.
     */
    private Map<String, Object> getLauncherBootProperties0(Query q, String processId) throws Exception {
        LauncherBootQuery req = QueryHelper.read(q, LauncherBootQuery.class);
        try {
            Process process = srv.getEnvironment().getProcess(processId);
            if (!isGuiContainer(process)) {
                throw new RuntimeException("Only GUI processes can be remotely launched without an agent");
            }
            // Computed before the JDK checks, so rejected attempts also consume counter values.
            String clientProcessId = processId + "-" + clientCounter.incrementAndGet() + "-" + req.userName;
            int jdkVersion = process.getJdkVersion(srv.getEnvironment());

            // -1 means the client named no JDK; adopting the process's version makes the equality
            // check below pass.
            if (req.jdkVersion == -1) {
                req.jdkVersion = jdkVersion;
            }

            // Example: the process wants 11 and the request says 17. With allowAnyJdk the launch
            // uses 17; otherwise it fails with "Process must be launched with JDK 11". A request
            // of -1 uses 11 in both cases.
            if (process.allowAnyJdk()) {
                jdkVersion = req.jdkVersion;
            } else if (jdkVersion != req.jdkVersion) {
                throw new RuntimeException("Process must be launched with JDK " + (jdkVersion));
            }

            JavaLauncher launcher = LauncherBuilder.createLauncher(process, jdkVersion, req.system, srv, ActivityManager.DUMMY, null, null, null, launcherInfo);
            Map<String, Object> cmd = LauncherBuilder.createCommand(launcher, srv, null);
            LauncherBuilder.addProcessEnvInfo(cmd, process, srv.getEnvironment());
            LauncherBuilder.addFailoverInfo(cmd, srv, req.network);

            LauncherBuilder.addExtraConfs(cmd, srv, process);
            LauncherBuilder.addExtraLibs(cmd, srv, process);
            // Puts run in order, so the logging props and the keys below override same-named keys
            // added by the LauncherBuilder sections above.
            cmd.putAll(LauncherBuilder.toLoggingProps(process, env));
            cmd.put("jdkVersion", String.valueOf(jdkVersion));
            // The ${host} placeholder in this URL is left unexpanded here.
            cmd.put("configUrl", getConfigUrl(processId));
            cmd.put("repositoryUrl", srv.opt.getRepositoryUrl());
            cmd.put("clientProcessId", clientProcessId);
            // Adds the same ext-builder settings that the root zips receive.
            fillExtBuilderProps(cmd::put);
            //add remote IP
            String ip = getRequest().getRemoteAddress().getAddress().getHostAddress();
            cmd.put("clientIP", ip);

            //store in audit
            Map<String, Object> auditInfo = new HashMap<>();
            auditInfo.put("jdkVersion", jdkVersion);
            auditInfo.put("system", req.system);
            auditInfo.put("clientProcessId", clientProcessId);
            auditInfo.put("network", req.network);
            auditInfo.put("userName", req.userName);
            srv.boot.audit(AuditAction.START_GUI, null, ip, auditInfo);
            return cmd;
        } catch (Exception e) {
            Map<String, Object> cmd = new HashMap<>();
            cmd.put("error", e.toString());
            log.error(e, e);
            return cmd;
        }
    }

    private String getConfigUrl(String processId) {
        return (useHttps? "https://":"http://") + "${host}:" + srv.opt.getHttpPort() + "/launcher-config/" + processId;
    }

    @Route("/api/download/ext-builder.zip")
    @LoginNotRequired
    public void getExtBuilderDist(Query q) {
        String redirected = getExtBuilderRedirectedUrl(q);
        log.info("Redirected with " + redirected);
        getResponse().redirect(redirected);
    }

    /**
     * An explicit extBuilderFullPath is returned verbatim. Otherwise it scans the computed deps of
     * every module instance of the package (default ALGO_SERVER) whose conf equals conf (default
     * dist) and whose path contains "ext-builder". It returns /jars/<path> of the newest revision
     * and throws if nothing matches.
     */
    private String getExtBuilderRedirectedUrl(Query q) {
        String packageId = q.get("packageId", "ALGO_SERVER");
        String conf = q.get("conf", "dist");
        String extBuilderFullPath = q.get("extBuilderFullPath", null);

        if (extBuilderFullPath != null) {
            return extBuilderFullPath;
        } else {

            Distribution dis = env.getDistribution();
            VersionedPackage vp = dis.getPackage(packageId);

            Dependency found = null;

            for (RepoInstance inst : vp.getModuleInstances(dis)) {
                for (Dependency dep : dis.getComputedDeps(inst).getDeps()) {
                    if (dep.getConf().equals(conf) && dep.getPath().contains("ext-builder")) {
                        // The first match is taken unconditionally; later matches replace it only
                        // when RevisionComparator rates them newer.
                        if (found == null || RevisionComparator.INSTANCE.isNewer(dep.getRevision(), found.getRevision())) {
                            found = dep;
                        }
                    }
                }
            }
            if (found != null) {
                return "/jars/" + found.getPath();
            } else {
                throw new IllegalStateException("No ext-builder module found");
            }
        }
    }

    @Route("/api/download/gradle/:file")
    @LoginNotRequired
    public void getGradleDistribution(String file) throws Exception {
        Path cache = srv.opt.getPsrvJarCache().toPath();
        Path gradleDir = cache.resolve("gradle").normalize();
        Path localFile = gradleDir.resolve(file).normalize();
        // After normalization the target must be a strict child of gradleDir. Example:
        // "../boot/a.jar" leaves the directory and "" resolves to gradleDir itself, so both are
        // rejected.
        if (!localFile.startsWith(gradleDir) || localFile.equals(gradleDir)) {
            throw new IllegalArgumentException("Invalid file name: " + file);
        }
        InputStream redirected;
        if (java.nio.file.Files.isReadable(localFile)) {
            redirected = java.nio.file.Files.newInputStream(localFile);
        } else {
            String url = "https://services.gradle.org/distributions/" + file;
            log.info("File " + localFile + " is not available, streaming from " + url);
            redirected = new URL(url).openStream();
        }
        Response response = getResponse();
        response.addHeader("Content-Type", "application/zip");
        Files.pipe(new BufferedInputStream(redirected), response.getOutputStream());
    }

    /**
     * Shares its setup with ext-root.zip; the two routes differ only in the template and output
     * names given to RootProjectBuilder.
     */
    @Route("/api/download/algo-root.zip")
    @LoginNotRequired
    public InputStream getAlgoRoot(Query q, Response response) throws Exception {
        String redirected = getExtBuilderRedirectedUrl(q);
        // Built from the request's Host header when present, so the zip carries the address the
        // client used.
        String psrvUrl = guessPsrvUrl();
        Properties inputProps = getExtBuilderSettings();
        RootProjectBuilder builder = new RootProjectBuilder(redirected, "root.zip", "algo-root.zip", psrvUrl, inputProps, srv.opt.getPsrvJarCache().toPath());
        response.addHeader("Content-Type", "application/zip");
        return java.nio.file.Files.newInputStream(builder.getOrCreate());
    }

    @Route("/api/download/ext-root.zip")
    @LoginNotRequired
    public InputStream getExtRoot(Query q, Response response) throws Exception {
        String redirected = getExtBuilderRedirectedUrl(q);
        String psrvUrl = guessPsrvUrl();
        Properties inputProps = getExtBuilderSettings();
        RootProjectBuilder builder = new RootProjectBuilder(redirected, "ext-root.zip", "ext-root.zip", psrvUrl, inputProps, srv.opt.getPsrvJarCache().toPath());
        response.addHeader("Content-Type", "application/zip");
        return java.nio.file.Files.newInputStream(builder.getOrCreate());
    }

    /**
     * The agent script gets only autoReplace; the GUI scripts below also go through guessNetwork.
     */
    @Route("/api/install-agent.sh")
    @LoginNotRequired
    public String getAgentInstallScript(Request r) throws IOException {
        return new ScriptLoader().autoReplace(srv.opt, r).loadScript("/psrv/scripts/install-agent.sh");
    }

    @Route("/api/download/start-h3.bat")
    @LoginNotRequired
    public String getStartGuiScript(Request r) throws IOException {
        return new ScriptLoader().autoReplace(srv.opt, r).guessNetwork(r, env).loadScript("/psrv/scripts/win/start-h3.bat");
    }

    @Route("/api/download/start-gui.bat")
    @LoginNotRequired
    public String getStartGuiScript2(Request r) throws IOException {
        return new ScriptLoader().autoReplace(srv.opt, r).guessNetwork(r, env).loadScript("/psrv/scripts/win/start-gui.bat");
    }

    @Route("/api/download/start-gui.ps1")
    @LoginNotRequired
    public String getStartGuiPS1(Request r) throws IOException {
        return new ScriptLoader().autoReplace(srv.opt, r).guessNetwork(r, env).loadScript("/psrv/scripts/win/start-gui.ps1");
    }

    @Route("/api/download/install-gui.bat")
    @LoginNotRequired
    public String getInstallGuiScriptBat(Request r) throws IOException {
        return getInstallGuiScript(r, ".bat");
    }

    @Route("/api/download/install-gui.ps1")
    @LoginNotRequired
    public String getInstallGuiScriptPs1(Request r) throws IOException {
        return getInstallGuiScript(r, ".ps1");
    }

    /**
     * The distribution name falls back to "H3" when none is installed. Example: environment "prod"
     * with ".bat" downloads as install-gui-prod.bat. __BAT__ is replaced during loading, and
     * HORIZON_GUI is replaced afterwards by "<name> prod".
     */
    private String getInstallGuiScript(Request r, String extension) throws IOException {
        InstalledDistrib dist = env.getInstalledDistrib();
        String name = dist == null? "H3" : dist.getDistribution().getName();
        setFileNameHeader("install-gui-" + srv.opt.getEnvironment() + extension);
        return new ScriptLoader().autoReplace(srv.opt, r).guessNetwork(r, env).loadScript("/psrv/scripts/win/install-gui" + extension, (s) -> s.replace("__BAT__", extension)).replace("HORIZON_GUI", name + " " + srv.opt.getEnvironment());
    }

    @Route("/api/download/icon.ico")
    @LoginNotRequired
    public InputStream getShortCutIcon() throws IOException {
        return Files.open("/psrv/icons/hts64.ico");
    }

    @Route("/api/download/install-gui.sh")
    @LoginNotRequired
    public String getInstallGuiScript(Request r) throws IOException {
        return new ScriptLoader().autoReplace(srv.opt, r).guessNetwork(r, env).loadScript("/psrv/scripts/install-gui.sh");
    }

    @Route("/api/download/start-gui.sh")
    @LoginNotRequired
    public String getStartGuiScriptBash(Request r) throws IOException {
        return new ScriptLoader().autoReplace(srv.opt, r).guessNetwork(r, env).loadScript("/psrv/scripts/start-gui.sh");
    }

    /**
     * The jar comes from the psrv-cli recipe and is cached in agentJars like the boot jars; under
     * JUnit it is a zero-length file.
     */
    @Route("/api/download/psrv-cli.jar")
    @LoginNotRequired
    public InputStream getBootCliJar(Response response) throws Exception {
        response.addHeader("Content-Type", "application/java-archive");
        File cliFile = new File(agentJars.computeIfAbsent("psrv-cli", this::createJarFromRecipe));
        return java.nio.file.Files.newInputStream(cliFile.toPath());
    }

    /**
     * Same response as /api/download/psrv-cli.jar.
     */
    @Route("/download/psrv-cli.jar") //route old
    @LoginNotRequired
    public InputStream getBootCliJarOldPath(Response response) throws Exception {
        return getBootCliJar(response);
    }

    @Route("/api/app")
    @LoginNotRequired
    @JSON
    public Map<String, Object> getAppInfo() {
        return Maps.mapify("version", srv.getVersion().getAppVersion(), "runtimeVersion", System.getProperty("java.runtime.version"));
    }


    private static boolean isGuiContainer(Process process) {
        return process.getType().isGUI();
    }

    /**
     * Properties.store casts every key and value to String, so the map must hold only strings;
     * that is why jdkVersion goes in through String.valueOf. Hashtable.putAll also rejects null
     * keys and values.
     */
    private byte[] propsToBytes(Map<String, Object> cmd) throws IOException {
        Properties p = new Properties();
        p.putAll(cmd);
        return propsToBytes(p);
    }

    private byte[] propsToBytes(Properties p) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null comment omits the comment line, though store still writes a timestamp line first.
        p.store(out, null);
        return out.toByteArray();
    }

    private Path getJarDir() {
        return srv.opt.getPsrvJarCache().toPath().resolve("boot");
    }

    /**
     * The Host header keeps any port the client sent, but the scheme always comes from the server
     * option and never from the request.
     */
    private String guessPsrvUrl() {
        String host = getRequest().getHeader("Host");
        if (host != null) {
            return (useHttps? "https://":"http://") + host;
        } else {
            return srv.opt.getServerUrl();
        }
    }

    private Properties getExtBuilderSettings() {
        Properties props = new Properties();
        fillExtBuilderProps(props::setProperty);
        return props;
    }

    /**
     * Reads the environment settings into a fresh destination config. The gradle version is copied
     * only when the override flag is on, while redirect-download is always copied. It then emits,
     * by name and as strings, only those schema properties actually set on the destination.
     */
    private void fillExtBuilderProps(BiConsumer<String, ? super String> propPut) {
        Config config = env.getSettings().asConfig();
        ConfigImpl dest = new ConfigImpl();
        if (S.EnvSettings.EXTBUILDER_OVERRIDE_VERSION.get(config)) {
            String gradleVersion = S.EnvSettings.EXTBUILDER_GRADLE_VERSION.get(config);
            U.ExtBuilder.EXTBUILDER_GRADLE_VERSION.set(dest, gradleVersion);
        }
        U.ExtBuilder.EXTBUILDER_REDIRECT_DOWNLOAD.set(dest, S.EnvSettings.EXTBUILDER_REDIRECT_DOWNLOAD.get(config));
        for (Property<?> property : U.ExtBuilder._SCHEMA.getProperties()) {
            if (property.isSet(dest)) {
                propPut.accept(property.getName(), dest.getString(property.getName()));
            }
        }
    }

    /**
     * Affects only createLauncher calls made after it; the field is neither volatile nor
     * synchronized.
     */
    public void setLauncherInfo(Properties launcherInfo) {
        this.launcherInfo = launcherInfo;
    }
}
