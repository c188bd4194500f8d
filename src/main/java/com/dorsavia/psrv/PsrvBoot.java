/*
 * Boots the process server and holds its shared state. The constructor rejects a repository that
 * needs a newer logical version. It then builds the SSL context, web front end, run record, audit
 * store, environment, module cache, resolver and script installer. `launch` boots the web layer
 * with an auth manager, runs the first backup connection, then calls `getServer`. `getServer`
 * creates the `ProcessServer` lazily, and only when no blocking hint remains. `srv`, `env`, `ctx`
 * and `nextVersion` are shared across calls, and a distribution set through
 * `setNextDistribVersion` is installed only if it is set before the server is created.
 */
package com.dorsavia.psrv;

import com.dorsavia.agent.Agent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.audit.AuditAction;
import com.dorsavia.psrv.audit.AuditEventImpl;
import com.dorsavia.psrv.audit.AuditManager;
import com.dorsavia.psrv.audit.FSAuditManager;
import com.dorsavia.psrv.depman.GradleResolverException;
import com.dorsavia.psrv.depman.ModuleResolverImpl;
import com.dorsavia.psrv.failover.BackupBoot;
import com.dorsavia.psrv.failover.FailoverManager;
import com.dorsavia.psrv.hint.BootHints;
import com.dorsavia.psrv.hint.manager.ScriptInstaller;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.http.AppStatus.BootStatus;
import com.dorsavia.psrv.http.LogFileManager;
import com.dorsavia.psrv.http.PsrvWeb;
import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.psrv.http.auth.FSAuthManager;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.migration.Migration;
import com.dorsavia.psrv.migration.MigrationRepo;
import com.dorsavia.psrv.profiler.Profiler;
import com.dorsavia.psrv.profiler.impl.async.AsyncProfiler;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.EnvUtil;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.ModuleInstance;
import com.dorsavia.psrv.repo.fs.FS;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.repo.fs.FSModuleCache;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.rest.RestAuthManager;
import com.dorsavia.psrv.util.ivy.IvySettingsMgr;
import com.dorsavia.psrv.util.notif.ActivityNotifier;
import com.dorsavia.psrv.util.notif.DummyActivityNotifier;
import com.dorsavia.psrv.util.vcs.GitTransaction;
import com.dorsavia.psrv.ws.EventServer;
import com.dorsavia.soa.SOAContextFactory;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.spi.ProcessRun;
import com.dorsavia.soa.util.RunInfoManager;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.appctx.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.jetbrains.annotations.Nullable;

import static com.dorsavia.agent.common.PurgeUtil.deleteIfEmpty;
import static com.dorsavia.agent.common.PurgeUtil.listDir;
import static com.dorsavia.agent.common.PurgeUtil.purgeDir;
import static com.dorsavia.fmk2.util.ExceptUtils.throwAsUnchecked;
import static com.dorsavia.psrv.hint.tool.Hint.Type.PSRV_STARTING;
import static com.dorsavia.psrv.http.BootHandler.isExecutableJar;
import static com.dorsavia.psrv.repo.EnvUtil.groupByProcessDistribution;
import static com.dorsavia.psrv.util.notif.ActivityManager.DUMMY;
import static com.dorsavia.soa.impl.ibus.util.JsonUtils.MAPPER;
import static java.lang.System.currentTimeMillis;
import static java.util.Collections.emptyList;
import static java.util.Collections.unmodifiableList;
import static java.util.stream.Collectors.toList;

public class PsrvBoot implements Disposeable {

  private static final Log log = Logging.get(PsrvBoot.class);
  /**
   * Assigned in the constructor only after the version check passes, so a constructor that throws
   * leaves the previous instance in place; the most recently constructed instance wins.
   */
  private static PsrvBoot LAST_INSTANCE;

  public static PsrvBoot getLastInstance() {
    return LAST_INSTANCE;
  }

  /**
   * Captured at construction and reported as the start time in every `BootStatus`.
   */
  private final long startTime;
  /**
   * Stores run records under home/runs for process id "PSRV"; `getRuns` reads at most 25 of them
   * back.
   */
  RunInfoManager runs;
  private Task purgeTask;

  public final CSOptions opt;

  public final PsrvWeb web;
  public final FSRepository repo;
  /**
   * May be null when no env name is given or creation fails; `getServer` retries `createEnv`
   * before each creation attempt.
   */
  private Environment env;
  private final AppContext appContext;
  private final FSAuditManager audit;
  private final PsrvVersion version;
  /**
   * Created at most once, by `initContext`, unless replaced through `setContext`.
   */
  private SOAContextImpl ctx;
  /**
   * Stays null until `getServer(true)` finds no blocking hint; `isUp`, `notif`, `getAuthManager`,
   * `getBootStatus` and `computeUserHints` all branch on it.
   */
  private ProcessServer srv;
  private final BootHints hints;
  /**
   * Once `launch` sets this, a server created by a later `getServer` call is launched immediately.
   */
  private boolean launched;
  private Profiler profiler;
  private final ProcessRun run;
  /**
   * When set before the server exists, `ensureProperlyResolved` checks this distribution's
   * packages instead of installed modules, and `getServer` installs it right after creating the
   * server.
   */
  private Distribution nextVersion;
  private boolean forceBoot;
  private final ScriptInstaller scriptInstaller;
  public final IvySettingsMgr ivy;
  private final ActivityNotifier dummyNotif;
  public final ModuleResolverImpl modResolver;
  public final FSModuleCache moduleCache;
  private final SSLContext sslContext;

  final LogFileManager logManager;

  /**
   * Replaced on every server-creation attempt; an empty list means either no errors or that the
   * check was skipped.
   */
  public List<String> resolutionErrors = Collections.emptyList();

  public PsrvBoot(CSOptions opt) throws Exception {
    this(opt, new FSRepository(opt, new File(opt.getHome(), "repo"), opt.commitRepoOnStartup()));
  }

  public PsrvBoot(CSOptions opt, FSRepository repo) throws Exception {
    this.version = new PsrvVersion();

    startTime = currentTimeMillis();

    Migration.migrateToolsRepo(opt);

    opt.fs.setRepo(repo);

    //Explicit check for PSRV version
    if(repo.getRequiredPsrvVersion() > version.getLogicalVersion()) {
      String msg = String.format("Repository requires PSRV logical version %d while current version is %d. Please use a more recent PSRV",
          repo.getRequiredPsrvVersion(), version.getLogicalVersion());

      if(Settings.DISABLE_REPO_VERSION_CHECK.getBool(opt.getConfig())) {
        log.warn(msg);
      } else {
        throw new IllegalStateException(msg);
      }
    }

    LAST_INSTANCE = this;

    this.appContext = opt.getAppContext();
    this.opt = opt;

    this.hints = new BootHints(this);
    // Assigned before `PsrvWeb` is constructed, so `getSSLContext` already returns the initialized
    // value while the web layer is built.
    this.sslContext = initSSLContext();
    this.web = new PsrvWeb(this);

    Path runsDir = opt.getHome().toPath().resolve("runs");

    runs = new RunInfoManager(runsDir, "PSRV", MAPPER);
    // The new run is persisted at once; its id is also passed to the script installer and returned
    // by `getRunId`.
    run = runs.getNewRunInfo();
    runs.persist(run);

    this.audit = new FSAuditManager(opt.getHome().toPath().resolve("audit"));
    this.repo = repo;
    this.env = createEnv();

    this.ivy = new IvySettingsMgr(repo, opt);
    this.moduleCache = new FSModuleCache(opt.getModuleCacheDir());
    this.dummyNotif = new DummyActivityNotifier();
    this.modResolver = new ModuleResolverImpl(this);
    repo.setModuleCache(moduleCache);
    repo.checkGit(false);
    this.scriptInstaller = new ScriptInstaller(opt, run.getId());
    this.logManager = new LogFileManager(new File(opt.getHome(),"logs"), this.runs);
    logManager.setFilePrefix("psrv-");
  }

  /**
   * Timer callback scheduled by `startPeriodicPurge`. It purges PSRV run records, each per-pid
   * hprof directory (removing those left empty) and log files older than the environment's purge
   * days. It reads `env` directly, so the environment must exist when the task runs.
   */
  private void doPurge() {
    Path home = opt.getHome().toPath();
    int days = env.getSettings().getPurgeDays();

    purgeDir(home.resolve("runs/runs/PSRV").toFile(), days, log);

    File hprof = home.resolve("hprof").toFile();
    for(File pid : listDir(hprof, File::isDirectory)) {
      purgeDir(pid, days, log);
      deleteIfEmpty(pid, log);
    }

    this.logManager.purge(days);
  }

  @Nullable
  private Environment createEnv() {
    if(opt.getEnvName() == null) {
      log.warn("Environment name not set (-env XXX)");
      return null;
    }
    try {
      return new FSEnvironment(opt, null, repo, opt.getEnvPath().toFile(), true, true, FailoverManager.isMain(opt));
    } catch (Exception e) {
      log.error(e, "Could not create env");
      return null;
    }
  }

  public void setContext(SOAContextImpl ctx) {
    this.ctx = ctx;
  }

  /**
   * The order matters: `launched` is set before `getServer`, so a freshly created server launches
   * inside `getServer`. The check below then avoids launching twice. Returns null when hints block
   * the boot.
   */
  public ProcessServer launch() throws Exception {
    EventServer.checkWsPort(opt);
    launched = true;
    web.boot(getAuthManager());
    firstBackupConnection(ScriptInstaller::init);
    ProcessServer srv = getServer();
    if(srv != null && !srv.isLaunching()) {
      srv.launch();
    }
    return srv;
  }

  public void install() throws Exception {
    // Installation needs both a standalone-jar launch and an explicit home; the script is
    // initialized before the config is persisted to that home.
    if(!isExecutableJar()) {
      throw new IllegalStateException("Must be launched using standalone jar");
    }
    if(!Settings.HOME.isSet(opt.toConfig())) {
      throw new IllegalArgumentException("Installation requires a specific home. Use -home parameter to specify the install destination");
    }
    this.scriptInstaller.init();
    opt.updateAndPersist(opt.toConfig());

    log.info("Installed PSRV home at " + opt.getHome());
    log.info("Use %s script to start PSRV", this.scriptInstaller.scriptFile());
  }

  public boolean isLaunched() {
    return launched;
  }

  private SOAContextImpl createSoaContext() {
    log.info("SOA context server listening on (agentPort) %d", opt.getAgentPort());
    try {
      return (SOAContextImpl) new SOAContextBuilder()
          .appContext(appContext)
          .processId("PSRV")
          .setPort(opt.getAgentPort())
          .setContainer(SOAContextFactory.createFakeHostInfo("$ROOT_HOST"))
          .get();
    } catch (Exception e) {
      // Logs with the port for context, then rethrows the same exception.
      log.error(e, "Could not create server context on agentPort %d: %s", opt.getAgentPort(), e);
      throw e;
    }
  }

  public ProcessServer getServer() {
    return getServer(true);
  }

  /**
   * With `create` false this is a plain read. Otherwise it recomputes resolution errors and hints,
   * and builds, initializes and optionally launches the server only when the boot condition below
   * holds.
   */
  public ProcessServer getServer(boolean create) {
    if(srv == null && create) {
      if(this.env == null) {
        this.env = createEnv();
      }
      resolutionErrors = ensureProperlyResolved();
      hints.computeHints();

      Collection<Hint> hints = this.hints.getHints(true);

      //Boot only when no hint other than PSRV_STARTING remains
      if(hints.stream().noneMatch(h -> h.getType() != PSRV_STARTING)) {
        initContext();
        try {
          // `srv` is assigned before `repo.init` and the install step, so a failure after this
          // point leaves `srv` set and later calls do not retry creation.
          srv = new ProcessServer(this);
          repo.init(srv);
          if(launched && !srv.isLaunching()) {
            srv.launch();
          }

          if(nextVersion != null) {
            log.info("Installing %s", nextVersion);
            Environment env = srv.getEnvironment();
            GitTransaction trx = env.gt().trx();
            // The install runs inside a git transaction that is committed only after the install
            // returns, with the distribution named in the commit message.
            env.install(DUMMY, trx, nextVersion, false);
            trx.commit("Install distribution %s", nextVersion);
          }

          srv.getHints().computeHints();
        } catch (Exception e) {
          log.error(e);
          throwAsUnchecked(e);
        }
      } else {
        log.warn("Not booting because of issues: %s", hints);
      }

    }
    return srv;
  }

  public synchronized void startPeriodicPurge() {
    // Any previous task is disposed first, so repeated calls keep a single periodic purge; the
    // first run starts without delay.
    Dispose.dispose(purgeTask);
    purgeTask = SharedTimer.getDefault(appContext).schedulePeriodic(this::doPurge, 0, Agent.PURGE_PERIOD);
  }

  /**
   * Returns an empty list when no environment is configured, the boot dependency check is
   * disabled, or the environment directory does not exist yet. Because a single try covers all
   * checks, at most one error is collected: a `GradleResolverException` contributes its detail,
   * and any other exception contributes its full stack trace.
   */
  private List<String> ensureProperlyResolved() {
    if(opt.getEnvironment() != null && opt.allowBootDepsCheck()) {
      File envDir = opt.getEnvPath().toFile();

      if(!envDir.exists()) {
        return emptyList();
      }

      List<String> errors = new ArrayList<>();
      Environment env = getEnvironment();
      try {
        if (nextVersion != null) {
          modResolver.ensureProperlyResolved(DUMMY, nextVersion.getPackages(), nextVersion);
        } else {
          List<ModuleInstance> moduleInstances = env.streamModels().collect(toList());
          if (!moduleInstances.isEmpty()) {
            log.info("Checking installed modules");
            // The lambda parameter `opt` is the grouping key and shadows the field, which is why
            // the field is reached as `this.opt` below; an absent key maps to a null distribution.
            groupByProcessDistribution(moduleInstances, env).forEach((opt, instances) -> {
              Distribution dis = EnvUtil.getDistribution(env, this.repo, opt.orElse(null));
              if (this.opt.getMainHost() == null) { //We only check for packages on the main host
                modResolver.ensureModulesProperlyResolved(DUMMY, instances, dis);
              }
            });
          }
        }
      } catch (GradleResolverException e) {
        errors.add(e.getDetail());
      } catch (Exception e) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try(PrintStream ps = new PrintStream(out)) {
          e.printStackTrace(ps);
        }
        errors.add(out.toString());
      }

      return unmodifiableList(errors);
    } else {
      return emptyList();
    }
  }

  public BootHints getHints() {
    return hints;
  }

  public SSLContext getSSLContext() {
    return sslContext;
  }

  /**
   * Returns null when https is off. Otherwise one keystore, loaded from the configured path with
   * the configured password, supplies both the key managers and the trust managers through the
   * SunX509 algorithm.
   */
  private SSLContext initSSLContext() throws Exception {
    if(!opt.useHttps()) {
      log.info("https disabled");
      return null;
    } else {
      log.info("https enabled");
    }

    SSLContext sslContext = SSLContext.getInstance(opt.getSslProtocol());
    KeyStore keyStore = KeyStore.getInstance(opt.getKeyStoreType());

    try(InputStream ks = Files.newInputStream(Paths.get(opt.getKeyStorePath()))) {
      log.info("keyStore length: "+ks.available());
      keyStore.load(ks, opt.getKeyStorePassword());
      KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
      kmf.init(keyStore, opt.getKeyStorePassword());
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
      tmf.init(keyStore);

      // Create / initialize the SSLContext with key material
      sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    }

    return sslContext;
  }

  public BootStatus getBootStatus() {
    // Hints are recomputed only while the server is not up, so status polling on a running server
    // reuses the current hints.
    if(!isUp()) {
      hints.computeHints();
    }
    BootStatus status = new BootStatus(isUp(), hints.getHints(true), startTime);
    status.runId = getRunId();
    if(srv != null) {
      status.envInfo = srv.getEnvironment().getInfo();
    }
    return status;
  }

  public void computeUserHints(String login) {
    if(srv != null) {
      srv.getHints().getUserHints(login).computeHints();
    }
  }

  public PsrvUser validateUser(String login, String pass) {
    return getAuthManager().validateUser(login, pass);
  }

  public SOAContextImpl getContext() {
    return ctx;
  }

  /**
   * Resolution order: the running server's environment, then a file-based manager over the env's
   * users directory if that directory exists, then a fixed in-code check. A failure in the
   * file-based step is logged and falls through.
   */
  public AuthManager getAuthManager() {
    if(srv != null) {
      return srv.getEnvironment().getAuthManager();
    }

    if(opt.getEnvironment() != null) { //We boot in an env
      try {
        File envDir = opt.getEnvPath().toFile();
        if (envDir.isDirectory()) {
          return new FSAuthManager(opt, null, new File(envDir, "users"));
        }
      } catch (Exception e) {
        log.error(e);
      }
    }

    return new RestAuthManager(null) {
      @Override
      public PsrvUser validateUser(String login, String pass) {
        if (login.equals("admin") && pass.equals("admin")) {
          return new DummyAdminUser();
        } else {
          return null;
        }
      }
    };
  }

  public void checkConfig() throws Exception {

    if(Settings.REMOTE_REPOSITORY.isSet(opt.getConfig())) {
      repo.checkGit(true);
      if (opt.allowMigrations()) {
        new MigrationRepo(opt, repo).migrate();
      }
    }

    try {
      getServer();
    } catch(Exception e) {
      log.error(e);
    }
  }

  /**
   * The installer callback runs in every case. A host with no main host configured returns an
   * empty list; otherwise a SOA context is ensured and the result of `BackupBoot.firstConnection`
   * is returned.
   */
  public List<String> firstBackupConnection(Consumer<ScriptInstaller> installerInit) {

    installerInit.accept(scriptInstaller);

    if(opt.getMainHost() == null) {
      return Collections.emptyList();
    }

    initContext(); //at least we need a comm

    //We will connect to the main one almost immediately.
    BackupBoot backup = new BackupBoot(this, scriptInstaller);
    return backup.firstConnection();
  }

  public void initContext() {
    if(ctx == null) {
      this.setContext(createSoaContext());
    }
  }

  public FSRepository getRepository() {
    return repo;
  }

  @Override
  public void dispose() {
    Dispose.dispose(web, srv, appContext);
  }

  public boolean isUp() {
    // Stricter than the boot condition in `getServer`: any remaining hint, even PSRV_STARTING,
    // means the server is not up.
    return srv != null && srv.isLaunched() && hints.getHints(true).isEmpty();
  }

  public Environment getEnvironment() {
    return env;
  }

  public ActivityNotifier notif() {
    if(srv != null) {
      return srv.notif;
    }
    return dummyNotif;
  }

  public FS getFSFactory() {
    return opt.fs;
  }

  /**
   * Created once under the lock; it reads `ctx` and `srv`, so both must be set before the first
   * call.
   */
  public synchronized Profiler getProfiler() {
    if(profiler == null) {
      profiler = new AsyncProfiler(SharedTimer.getDefault(ctx.getAppContext()),
          web.getTools().require("async-profiler", "3.0"),
          srv.opt.getHome().toPath().resolve("profiles"));
    }
    return profiler;
  }

  public int getRunId() {
    return run.getId();
  }

  public AppContext getAppContext() {
    return appContext;
  }

  public AuditManager getAuditManager() {
    return audit;
  }

  public void auditCurrentUser(AuditAction action, Object data) {
    audit(action, web.getCurrentUser(), web.getCurrentIP(), data);
  }

  public void audit(AuditAction action, String userId, String ip, Object data) {
    AuditEventImpl e = new AuditEventImpl();
    e.action = action;
    e.userId = userId;
    e.ip = ip;
    e.time = currentTimeMillis();
    e.data = data;

    try {
      audit.addEvent(e);
    } catch (IOException ex) {
      log.error(ex);
    }
  }

  public void setForceBoot() {
    setForceBoot(true);
  }

  /**
   * `forceBoot` is always set to true; the argument only decides whether server creation is
   * attempted now, with the hints already cleared.
   */
  public void setForceBoot(boolean create) {
    forceBoot = true;
    hints.clear();
    if(create) {
      getServer();
    }
  }

  public boolean isForceBoot() {
    return forceBoot;
  }

  public void setNextDistribVersion(Distribution nextVersion) {
    this.nextVersion = nextVersion;
  }

  public PsrvVersion getVersion() {
    return version;
  }

  public ScriptInstaller getScriptInstaller() {
    return scriptInstaller;
  }

  public Collection<ProcessRun> getRuns() {
    return runs.getRuns(25);
  }
}
