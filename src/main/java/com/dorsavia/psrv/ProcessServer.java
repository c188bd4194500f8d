/*
 * Assembles a process server from the components a PsrvBoot has prepared and then starts its
 * services. The constructor copies the boot's context, file systems, repository, module cache and
 * web layer, then builds the environment, workspace, agent, failover, cache, backup, scheduling,
 * monitoring and event managers, handing many of them this instance so they reach one another
 * through its getters. After construction, either launch() starts everything in a fixed order or
 * testLaunch() starts a smaller set, and dispose() releases the long-lived parts. One EventQueue
 * and one shared timer are created here and shared by the notifier, scheduler and monitor-config
 * updates.
 */
package com.dorsavia.psrv;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.utils.cron.CronTabManager;
import com.dorsavia.agent.utils.cron.UnixCronTabManager;
import com.dorsavia.agent.utils.cron.WindowsCronTabManager;
import com.dorsavia.changes.vcs.VCProjectResolver;
import com.dorsavia.event.EventQueue;
import com.dorsavia.fmk2.agent.AgentOptions;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.netutils.tcp.mplex.PortMultiplexer;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.agent.GUIManager;
import com.dorsavia.psrv.depman.DepManager;
import com.dorsavia.psrv.depman.ExtensionManager;
import com.dorsavia.psrv.depman.ExtraLibMgr;
import com.dorsavia.psrv.depman.ModuleResolverImpl;
import com.dorsavia.psrv.failover.FailoverManager;
import com.dorsavia.psrv.hint.HintRouter;
import com.dorsavia.psrv.hint.manager.ScriptInstaller;
import com.dorsavia.psrv.hint.manager.StartScriptManager;
import com.dorsavia.psrv.http.LogFileManager;
import com.dorsavia.psrv.http.PsrvWeb;
import com.dorsavia.psrv.migration.MigrateModules;
import com.dorsavia.psrv.migration.Migration;
import com.dorsavia.psrv.mon.MonitorConfig;
import com.dorsavia.psrv.mon.MonitorTree;
import com.dorsavia.psrv.mon.ProcessMonitor;
import com.dorsavia.psrv.mon.PsrvMonitor;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.cache.EnvCache;
import com.dorsavia.psrv.repo.cache.RichProcess;
import com.dorsavia.psrv.repo.fs.FS;
import com.dorsavia.psrv.repo.fs.FSEnvManager;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.repo.fs.FSModuleCache;
import com.dorsavia.psrv.repo.fs.FSRepository;
import com.dorsavia.psrv.repo.fs.FSWorkspace;
import com.dorsavia.psrv.repo.impl.CfgEnvSettings;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.repo.ticket.FakeTicketManager;
import com.dorsavia.psrv.repo.ticket.RestTicketManager;
import com.dorsavia.psrv.repo.ticket.TicketManager;
import com.dorsavia.psrv.sched.CronManager;
import com.dorsavia.psrv.sched.ProcessMapping;
import com.dorsavia.psrv.sched.PsrvScheduler;
import com.dorsavia.psrv.service.PsrvConfigService;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.SunToolsLoader;
import com.dorsavia.psrv.util.ivy.IvySettingsMgr;
import com.dorsavia.psrv.util.notif.impl.ActivityNotifierImpl;
import com.dorsavia.psrv.util.relnote.FSProjectResolver;
import com.dorsavia.psrv.ws.EventServer;
import com.dorsavia.soa.impl.ContextServerLink;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;
import com.dorsavia.soa.mail.MailParameters;
import com.dorsavia.soa.mail.MailServiceImpl;
import com.dorsavia.soa.mon.impl.PushMonitoringImpl;
import com.dorsavia.soa.resfind.impl.ResourceFinderImpl;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.PropUtils;
import com.dorsavia.util.persist.PersistencePI;

import flak.App;
import flak.login.FlakSession;
import flak.login.FlakUser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Central hub of the server; the expected call order is constructor, then launch() or testLaunch()
 * once, then dispose().
 */
public class ProcessServer implements Disposeable {
    private static final Log log = Logging.get(ProcessServer.class);

    public final CSOptions opt;
    public final File tmpDir;
    public final FSEnvManager envManager;
    private final HintRouter hints;

	private final VCProjectResolver projectResolver;
    private final FSModuleCache moduleCache;
    private final Task invalidateTask;
    private final BusAgentManager busAgentManager;
	private final EventServer eventServer;
    private final FSRepository repo;
    public final PsrvBoot boot;

    private final FSEnvironment env;
    public final PsrvWeb web;
    private final PsrvScheduler scheduler;
    private final FS fs;
    public final EnvCache envCache;
	public final BackupProcessManager backupManager;
    private final MonitorTree monitoringTree;


	/**
	 * Not final because launchAgentManagement re-reads it from the context before registering the
	 * agent and failover managers on it.
	 */
	private PortMultiplexer acceptor;
    private final DepManager depManager;
    public final IvySettingsMgr ivy;
    public final ActivityNotifierImpl notif;
    private final EventQueue queue;
    public final ModuleResolverImpl modResolver;

    public final FSWorkspace workspace;
    private final SOAContextImpl ctx;
    /**
     * Null until restartLocalAgent runs, and replaced on each restart after the previous agent is
     * disposed.
     */
    private Agent agent;

    /**
     * Set by testLaunch or launchLocalServices, so getConfigService returns null before either has
     * run.
     */
    private PsrvConfigService configService;
    public final PsrvMonitor psrvMonitor;
    private final ProcessMonitor processMonitor;
    private final FailoverManager failoverManager;
    private final CronTabManager cronTab;
    private final StartScriptManager startScriptManager;
    private final ServicePackWatcher servicePackWatcher;
    public final ExtraLibMgr extraLibMgr;

    /**
     * Lower-cases the OS name and looks for "window", so any Windows variant selects
     * WindowsCronTabManager in initCronTabManager and every other OS selects the Unix one.
     */
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("window");

    /**
     * Set at the very start of launch(); testLaunch sets neither this nor isLaunched.
     */
    private boolean isLaunching;

    /**
     * Set only after every launch step has returned, so it stays false if any step throws.
     */
    private boolean isLaunched;

    /**
     * Created in launch or testLaunch; resetResources needs one of them to have run first.
     */
    private PsrvSoaBridge psrvSoaBridge;


    ProcessServer(PsrvBoot boot) throws Exception {
        this.opt = boot.opt;
        ctx = boot.getContext();

        fs = boot.getFSFactory();
        web = boot.web;
        repo = boot.repo;
        ivy = boot.ivy;
        modResolver = boot.modResolver;
        moduleCache = boot.moduleCache;
        this.boot = boot;

        this.acceptor = ctx.getPortMultiplexer();

        // This queue is shared by the activity notifier and the scheduler, and manageMonitorConfig
        // posts its tree updates to it so they run one at a time.
        queue = new EventQueue("PSRV");
        LLTimer timer = SharedTimer.getDefault(ctx.getAppContext());
        notif = new ActivityNotifierImpl(queue, timer);

        // Invalidates the module cache every 60000 ms (one minute); the returned task is kept so
        // dispose can stop it.
        invalidateTask = timer.schedulePeriodic(moduleCache::invalidate, TimeUnit.MINUTES.toMillis(1));

        projectResolver = new FSProjectResolver(boot.getFSFactory(), new File(repo.getDir(), "projects"), this);

        extraLibMgr = new ExtraLibMgr(opt.getExtraLibDir());

        envManager = new FSEnvManager(boot.getFSFactory(), FileUtil.file(opt.getHome(), "environments"), opt
        , this, repo, true);

        String envName = opt.getEnvironment();
        workspace = new FSWorkspace(FileUtil.file(opt.getHome(), "workspace", envName), this, repo);

        // The cast requires the boot to supply an FSEnvironment; the server is attached to it
        // before DepManager and the extension manager are built from it.
        env = (FSEnvironment)boot.getEnvironment();
        env.setProcessServer( this );
        repo.setEnvironment(env);
        // The notifier is attached only when env.gt() returns a value.
        if (env.gt()!=null) env.gt().setNotif(notif);
        depManager = new DepManager(this);
        ExtensionManager extensionManager = new ExtensionManager(opt, env, env.file("ext").toPath(), depManager, env.events());
        env.setExtensionManager(extensionManager);

        // Any files left in the upload directory from an earlier run are removed at startup.
        if ( opt.getUploadDir().exists() ) {
            Files.deleteRecursively( opt.getUploadDir() );
        }

        busAgentManager = new BusAgentManager(this);

        failoverManager = new FailoverManager(this);

        envCache = new EnvCache(this);

		backupManager = new BackupProcessManager(this);
		// The backup manager receives process status updates from the agent manager, and
		// launchSoaServer also adds it as a listener on the server link.
		busAgentManager.subscribeProcessStatus(backupManager);

		tmpDir    = opt.initTmpDir();


        // getOrCreate keeps one cron tab manager per application context; initCronTabManager is
        // only called when none exists yet.
        cronTab = opt.getAppContext().getOrCreate(CronTabManager.class, this::initCronTabManager);
        startScriptManager = new StartScriptManager(this, boot.getScriptInstaller());
        servicePackWatcher = new ServicePackWatcher(this, timer);

        hints = new HintRouter(this);

        // The monitor tree is built from the environment settings as they are now, and
        // subscribeMonitorConfig rebuilds its config on later changes; the tree must exist before
        // that subscription because the handler uses it.
        Config envSettings = env.getSettings().asConfig();
        List<Config> monConfigContent = envSettings.getNodes(S.EnvSettings.Configuration._SCHEMA);
        MonitorConfig monitorConfig = new MonitorConfig(monConfigContent);
        monitoringTree = new MonitorTree(env, monitorConfig, boot);
        subscribeMonitorConfig();

        // The event server is given the monitor tree, so it has to be created after it.
        eventServer = new EventServer(this, monitoringTree);

        processMonitor = new ProcessMonitor(this);
        scheduler = new PsrvScheduler(this, queue);

        psrvMonitor = new PsrvMonitor(this);

	}

	/**
	 * Each call builds a new manager: a REST manager when the repository has the service property
	 * set (with the URL property alongside it), otherwise a FakeTicketManager.
	 */
	@NotNull
	public TicketManager newTicketManager() {
		String svc = repo.getProperty("jiraService");
		if (svc != null) {
			return new RestTicketManager(svc, repo.getProperty("jiraUrl"));
		}
		return new FakeTicketManager();
	}

    private CronTabManager initCronTabManager(){
		return IS_WINDOWS ? new WindowsCronTabManager() : new UnixCronTabManager();
	}

	public FSModuleCache getModuleCache() {
		return moduleCache;
	}

	public HintRouter getHints() {
		return hints;
	}

	/**
	 * Starts only part of the services: failover init, config service, HTTP, agent management, the
	 * SOA bridge, the environment cache, process mapping and push monitoring. It skips the SOA
	 * server, local mail and resource services, migrations, purges, cron and web sockets.
	 */
	public void testLaunch() throws Exception {
	    failoverManager.init();
        ctx.registerService( configService = new PsrvConfigService(ctx, this) );
        web.launchHTTP(this);

        launchAgentManagement();
        psrvSoaBridge = new PsrvSoaBridge(this);
        psrvSoaBridge.launchEnvSoaBridge();
        envCache.start();
        scheduler.launchSoaProcessMapping();

        launchPushMonitoringService();
    }

	/**
	 * Full startup. failoverManager.init() runs first because its standby state is read later,
	 * both by the server link and before migrations.
	 */
	public void launch() throws Exception {
        isLaunching = true;
	    failoverManager.init();
        // Rebuilds the module resolver's cache from the environment's distribution before any
        // service that may resolve modules starts.
        modResolver.reconstructCache(env.getDistribution());

        // launchSoaServer sets up the context's server link before HTTP and launchLocalServices,
        // which registers services on the same context and adds login data to that link.
        launchSoaServer();
	    web.launchHTTP(this);
	    launchLocalServices();
        psrvSoaBridge = new PsrvSoaBridge(this);

        psrvSoaBridge.launchEnvSoaBridge();

        launchPushMonitoringService();

        envCache.start();
        scheduler.launchSoaProcessMapping();

        // Agent management reopens the acceptor, and failover management then registers on that
        // same acceptor, so the two calls must stay in this order.
        launchAgentManagement();
	    launchFailoverManagement();

        // Migrations run only when the options allow them; the environment data migration is
        // skipped further when this server is a standby failover.
        if (opt.allowMigrations()) {
            Migration.fixDisabledIvyResolvers(this);
            new MigrateModules(this).checkMoveModules();
            if ( !failoverManager.isStandbyFailover()) {
                Migration.migrate(opt, env);
            }
        }
        boot.startPeriodicPurge();
        busAgentManager.startPeriodicPurge();

        scheduler.initCronManager();
        psrvMonitor.start(1000);

        // Web sockets start unless the DISABLE_WEB_SOCKET setting is true in the current config.
        if (!Settings.DISABLE_WEB_SOCKET.getBool(opt.getConfig())) {
            launchWebSockets();
        }
        isLaunched = true;
	}

    private void subscribeMonitorConfig(){
	    env.subscribeSettings(this::manageMonitorConfig);
    }

    /**
     * Reads the monitor nodes on the caller's thread, but swaps the tree's config through the
     * queue so it runs in turn with the other queued work.
     */
    private void manageMonitorConfig(CfgEnvSettings settings) {
        List<Config> monConfigContent = settings.asConfig().getNodes(S.EnvSettings.Configuration._SCHEMA);
        queue.invokeLater(() -> monitoringTree.setMonConfig(new MonitorConfig(monConfigContent)));
    }

    public boolean isLaunching() {
        return isLaunching;
    }


    public boolean isLaunched() {
        return isLaunched;
    }

    /**
     * The mail service starts from the current config and gets fresh parameters on every config
     * change through opt.subscribe. The HAS_MAIL_SERVICE login flag tells clients it is there.
     */
    private void launchLocalServices() {
	    MailServiceImpl mailService = new MailServiceImpl(ctx, null, buildMailParameters(opt.getConfig()));
	    opt.subscribe(config -> mailService.withMailParameters(buildMailParameters(config)));

        ctx.registerService( new ResourceFinderImpl(ctx, null) );
        ctx.registerService( mailService );
        ctx.getServerLink().addLoginData("HAS_MAIL_SERVICE", true);

        ctx.registerService( configService = new PsrvConfigService(ctx, this) );
    }

    /**
     * Builds the mail parameters from five settings: host, port, TLS flag, auth user and auth
     * password, in that order.
     */
    private MailParameters buildMailParameters(Config config) {
        return new MailParameters(
                config.get(Settings.SMTP_HOST),
                config.get(Settings.SMTP_PORT),
                config.get(Settings.USE_TLSPROTOCOL),
                config.get(Settings.SMTP_AUTH_USER),
                config.get(Settings.SMTP_AUTH_PASSWORD));
    }


    /**
     * processMonitor.init runs only after the event bus has started or the wait for it has ended.
     */
    private void launchWebSockets( ) throws Exception {
		eventServer.start();
		eventServer.bus.waitStarted(5000);
		processMonitor.init(ctx);
	}


	/**
	 * Registers the agent manager on the context's multiplexer, reopens it and starts its thread.
	 * A local agent is started only when the environment settings ask for one and
	 * FailoverManager.isMain(opt) holds.
	 */
	private void launchAgentManagement() throws Exception {
	    acceptor = ctx.getPortMultiplexer();
        busAgentManager.register( acceptor );
		acceptor.reopen();
		acceptor.startThread();

		if (env.getSettings().startLocalAgent() && FailoverManager.isMain(opt)) {
			SunToolsLoader.init();
			restartLocalAgent( );
		}
	}

	/**
	 * Disposes any current agent, then starts a new one that connects to this host on the agent
	 * port. Its home is the canonical path of the "Agent" directory under the server home, and its
	 * location is "local".
	 */
	public void restartLocalAgent() throws IOException {
        Dispose.dispose( agent );
		String home = new File(opt.getHome(), "Agent").getCanonicalPath();
		AgentOptions cfg = new AgentOptions(
                "-host", CSOptions.getSelf(), "-port", opt.getAgentPort()
                , "-home", home
                , "-location", "local"
                );
		agent = new Agent( ctx.getAppContext(), cfg);
        agent.start();
	}


	/**
	 * The agent manager gets the failover info before the server tries to connect to the active
	 * instance.
	 */
	private void launchFailoverManagement() throws Exception {
        failoverManager.register(acceptor);
        getAgentManager().setFailoverInfo(failoverManager.getFailoverInfo());
        failoverManager.tryConnectToActive();
    }

    /**
     * Creates the SOA server, which saves its state under the "soa" bus directory. The
     * authentication flag and session token max age are applied now and again on every settings
     * change; the handler ignores its argument and re-reads env.getSettings().
     */
    private void launchSoaServer() throws Exception {
        Path saveDir = opt.initBusSaveDir("soa");
        ServerIbusLink.makeServer(ctx,
                PropUtils.create(PersistencePI.SAVE_DIR, saveDir )
        );
        ContextServerLink link = ctx.getServerLink();
        link.setPersistence(opt.getHome());
        CfgEnvSettings envSettings = env.getSettings();
        link.setMustAuthenticate(envSettings.mustAuthenticate());
        ctx.setPasswordTokenMaxAge(envSettings.getSessionTokenMaxAge());
        env.subscribeSettings( cfg -> {
            CfgEnvSettings settings = env.getSettings();
            link.setMustAuthenticate(settings.mustAuthenticate());
            ctx.setPasswordTokenMaxAge(settings.getSessionTokenMaxAge());
        });
        // A method reference, so the link asks the failover manager for the current standby state
        // each time it needs it.
        link.setStandbyFailover( failoverManager::isStandbyFailover);
        ctx.getServerLink().addListener(backupManager);
    }

    private void launchPushMonitoringService() {
        ctx.registerService(new PushMonitoringImpl(ctx));
	}

	public ProcessMonitor getProcessMonitor() {
		return processMonitor;
	}

	/**
	 * Passes the periodic invalidation task first, then the watcher, queue, monitors, agent
	 * manager, event server, acceptor, context, local agent, repository, scheduler, failover,
	 * dependency manager and web layer, in that order.
	 */
	@Override
	public void dispose() {
        Dispose.dispose(
                invalidateTask
                , servicePackWatcher
                , queue
                , psrvMonitor
                , busAgentManager
                , eventServer
                , acceptor
                , ctx
                , agent
                , repo
                , scheduler
                , failoverManager
                , depManager
                , web
                );
	}

	public BusAgentManager getAgentManager() {
        return busAgentManager;
    }

	public EventServer getEventServer() {
		return eventServer;
	}

    public Environment getEnvironment() {
        return env;
    }

    public FSRepository getRepository() {
        return repo;
    }

    public PsrvConfigService getConfigService() {
        return configService;
    }

    public SOAContextImpl getContext() {
        return ctx;
    }

    public DepManager getDepManager() {
        return depManager;
    }

    public Agent getLocalAgent() {
        return agent;
    }

    public ProcessMapping getProcessMapping() {
        return scheduler.processMapping;
    }

	public FailoverManager getFailoverManager() {
		return failoverManager;
	}

    public LogFileManager getLogManager(){
        return boot.logManager;
    }

    public CronTabManager getCronTabManager(){
	    return cronTab;
    }

    public StartScriptManager getStartScriptManager(){
	    return startScriptManager;
    }

    public ScriptInstaller getScriptInstaller() {
        return boot.getScriptInstaller();
    }

    public ServicePackWatcher getServicePackWatcher(){
	    return servicePackWatcher;
    }

	public VCProjectResolver getProjectResolver() {
		return projectResolver;
	}

    /**
     * Wrapped in Optional because the scheduler's cron manager may be null.
     */
    public Optional<CronManager> getCronManager(){
        return Optional.ofNullable(scheduler.getCronManager());
    }

    public PsrvVersion getVersion() {
        return boot.getVersion();
    }


    public App getApp() {
        return web.app;
	}

	public FS getFSFactory() {
		return fs;
	}

	public GUIManager getGuiManager() {
		return busAgentManager.getGuiManager();
	}

	public MonitorTree getMonitoringTree() {
		return monitoringTree;
	}

	public PortMultiplexer getAcceptor() {
		return acceptor;
	}

    public RichProcess getProcess( String id ) {
        return envCache.getProcess(id);
    }
	public Stream<RichProcess> streamProcesses() { return envCache.streamProcesses(); }

    /**
     * Delegates to the SOA bridge, which exists only after launch or testLaunch has run.
     */
    public void resetResources() {
	    psrvSoaBridge.reset();
    }

    /**
     * Drops the user's sessions, except the given one, both in the HTTP layer and on the event
     * server's bus.
     */
    public void invalidateSessions( FlakUser user, FlakSession except ) {
	    web.invalidateSessions(user,except);
        if (eventServer!=null) {
            eventServer.bus.invalidateSessions(user,except);
        }
    }
}
