/*
 * Builds and runs the Flak HTTP application in two phases. The constructor creates the app with
 * the boot SSL context, an error handler and the commit prefix hook. boot(auth) then creates the
 * persistent session manager, the thread pool, the JSON mapper, the first handlers and the static
 * paths, and starts the server. launchHTTP(srv) later adds the user-id plugin, the commit hooks
 * and the remaining handlers once the process server exists, so it must follow boot. Each handler
 * goes through scan, which registers its routes and records it in the handlers list.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.agent.utils.SysUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.PsrvSysProps;
import com.dorsavia.psrv.Setup;
import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.psrv.http.br.BugReportHandler;
import com.dorsavia.psrv.http.cli.CliHandler;
import com.dorsavia.psrv.http.cli.MacroHandler;
import com.dorsavia.psrv.http.repo.CustomerHandler;
import com.dorsavia.psrv.http.repo.GitHandler;
import com.dorsavia.psrv.http.repo.IvyHandler;
import com.dorsavia.psrv.http.repo.JVMSettingHandler;
import com.dorsavia.psrv.http.repo.RepoHandler;
import com.dorsavia.psrv.http.repo.RepoModuleHandler;
import com.dorsavia.psrv.tools.repo.ToolsRepo;
import com.dorsavia.psrv.tools.repo.srv.RepoHttpHandler;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.psrv.util.vcs.CliVersionHook;
import com.dorsavia.psrv.util.vcs.CommitPrefixHook;
import com.dorsavia.psrv.util.vcs.FlakCommitHook;
import com.dorsavia.psrv.util.vcs.MultiCommitHook;
import com.dorsavia.psrv.util.vcs.PsrvVersionHook;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.SimpleThreadFactory;

import flak.App;
import flak.AppFactory;
import flak.Flak;
import flak.Request;
import flak.jackson.JacksonPlugin;
import flak.login.FlakLogin;
import flak.login.FlakSession;
import flak.login.FlakUser;
import flak.plugin.resource.FlakResourceImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PsrvWeb implements Disposeable {
	private static final Log log = Logging.get(PsrvWeb.class);
	/**
	 * Read from the ProcessServer.resources system property, with /app as the default; any other
	 * value makes DEV_MODE true.
	 */
	static final String RESOURCE_PATH = System.getProperty("ProcessServer.resources", "/app");
	static final boolean DEV_MODE = !RESOURCE_PATH.equals("/app");
	/**
	 * Static, so the debug route dump runs at most once per JVM even if several instances call
	 * launchHTTP.
	 */
	private static boolean routesDumped;

	private final AppFactory factory;
	public final App app;

	private PersistentSessionManager psm;
	private SettingsHandler settingsHandler;
	private BootHandler bootHandler;
	private final PsrvBoot boot;
	private boolean isUp;
	private ToolsRepo tools;
	private SetUserIdPlugin userIdPlugin;
	private final ArrayList<Object> handlers = new ArrayList<>();
	private DownloadHandler downloadHandler;
	private ProcessHandler processHandler;

	public final CommitPrefixHook commitPrefixHook;

	/**
	 * Nothing listens yet: the server's SSL context is set here, before boot starts it.
	 */
	public PsrvWeb(PsrvBoot boot) {
		this.boot = boot;
		factory = Flak.getFactory();
		factory.getServer().setSSLContext(boot.getSSLContext());
		app = factory.createApp();
		app.addErrorHandler(ErrorHandler::onError);
		commitPrefixHook = new CommitPrefixHook(SharedTimer.getDefault(boot.getAppContext()));
	}

	public boolean isUp() {
		return isUp;
	}

	/**
	 * Must run before launchHTTP, which hands psm to the user-id plugin, the commit hook and
	 * MacroHandler. Sessions persist in sessions.ffs under the home directory, routes require
	 * login by default, and / is the login page.
	 */
	public void boot(AuthManager auth) throws Exception {
		psm = new PersistentSessionManager(new File(boot.opt.getHome(), "sessions.ffs"), auth);
		psm.setRequireLoggedInByDefault(true);
		psm.setLoginPage("/");
		// Core size 5, maximum 20, 1-second keep-alive; with an unbounded LinkedBlockingQueue,
		// work beyond the 5 core threads waits in the queue rather than starting new threads.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(5, 20, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<>(), new SimpleThreadFactory("PSRV-HTTP", true));
		// Lets even core threads end after 1 second idle.
		pool.allowCoreThreadTimeOut(true);
		factory.getServer().setExecutor(pool);
		factory.setPort(boot.opt.getHttpPort());
		// The mapper is registered under the name default.
		JacksonPlugin jackson = app.getPlugin(JacksonPlugin.class);
		jackson.registerMapper("default", Json.createDefaultMapper());
		app.getPlugin(FlakLogin.class).setSessionManager(psm);
		// These handlers are scanned before the server starts, so their routes exist before any
		// process server is launched.
		scan(new LoginHandler(boot, app, psm));
		scan(settingsHandler = new SettingsHandler(boot));
		scan(new BootFailHandler(boot));
		scan(new AuditHandler(boot));
		scan(downloadHandler = new DownloadHandler(boot));

		// Each URL prefix is served from the same-named folder under RESOURCE_PATH.
		FlakResourceImpl res = new FlakResourceImpl(app);
		res.servePath("/static", RESOURCE_PATH + "/static", null, false);
		res.servePath("/js", RESOURCE_PATH + "/js", null, false);
		res.servePath("/css", RESOURCE_PATH + "/css", null, false);
		res.servePath("/lib", RESOURCE_PATH + "/lib", null, false);
		res.servePath("/img", RESOURCE_PATH + "/img", null, false);
		res.servePath("/doc", RESOURCE_PATH + "/doc", null, false);

		log.info("HTTP server listening on port " + app.getServer().getPort());
		try {
			app.start();
		} catch (Exception e) {
			log.error(e, "Could not start HTTP server on httpPort %d: %s", boot.opt.getHttpPort(),
				e.toString());
			throw e;
		}
	}

	/**
	 * Needs psm from boot; creating the plugin here means getCurrentUser and getCurrentIP can only
	 * be used after this call.
	 */
	public void launchHTTP(ProcessServer srv) {
		userIdPlugin = new SetUserIdPlugin(psm);
		app.addPlugin(userIdPlugin);
		// Each action the notifier starts is stamped with the user of the current request.
		srv.notif.addStartHook(act -> act.setUserId(getCurrentUser()));

		// isUp turns true before the remaining handlers are scanned, so it signals that launch has
		// begun, not that all routes are present.
		isUp = true;
		// Environment commits get the Flak, CLI-version and prefix hooks combined in one
		// MultiCommitHook; repository commits get only the version hook.
		srv.getEnvironment().gt().setCommitHook(new MultiCommitHook(
			new FlakCommitHook(app, psm),
			new CliVersionHook(app),
			commitPrefixHook));
		srv.getRepository().gt().setCommitHook(new PsrvVersionHook(srv.getVersion()));
		scan(new PasswordHandler(srv));
		scan(new LicenceHandler(srv));
		scan(new KeysHandler(srv));
		scan(new DecryptHandler(srv));
		scan(new ChangesHandler(srv));
        scan(new UserHandler(srv));
        scan(new SOAUserHandler(srv, app, userIdPlugin));
        scan(new EnvHandler(srv));
		scan(new CalendarHandler(srv));
		scan(new WorkspaceHandler(srv));
		scan(new ReleaseHandler(srv));
		scan(new IvyHandler(srv));
		scan(new BatchHandler(srv));
        scan(new LogHandler(srv));
		scan(new RemoteFileHandler(srv));
		scan(new HostsHandler(srv));
		scan(new AgentSshHandler(srv));
		scan(new AgentCronHandler(srv));
		// Kept in a field because DistributionHandler and PackageHandler below take it.
		scan(processHandler = new ProcessHandler(srv));
		scan(new ProcessGroupHandler(srv));
		scan(new ProfileHandler(srv));
		scan(new HeapDumpHandler(srv));
		// Built from the tools home and the current system; the jar resolver is enabled before
		// RepoHttpHandler serves the repository.
		tools = new ToolsRepo(srv.opt.getToolsHome(), SysUtil.getSystem());
		tools.enableJarResolver();
		scan(new RepoHttpHandler(tools, srv.tmpDir));
		scan(new DistributionHandler(srv, processHandler));
		scan(new PackageHandler(srv, processHandler));
		scan(new CustomerHandler(srv));
		scan(new JVMSettingHandler(srv));
		scan(new SchemaHandler());
		scan(new EnvPropertiesHandler(srv));
		scan(new FilesHandler(srv));
		scan(bootHandler = new BootHandler(srv));
		scan(new PsrvCliHandler(srv));
		scan(new RepoHandler(srv));
		scan(new RepoModuleHandler(srv));
		scan(new InstanceHandler(srv));
		scan(new SubstituteHandler(srv));
		scan(new DocHandler(srv, app));
		scan(new RunHandler(srv));
		scan(new SearchHandler(srv));
		scan(new ExportHandler(srv));
		scan(new ImportHandler(srv, app));
		scan(new HistoryHandler(srv));
		scan(new BugReportHandler(srv));
		scan(new FailoverHandler(srv));
		scan(new IvyRepositoryHandler(srv));
		scan(new HintsHandler(srv));
		scan(new StartScriptHandler(srv));
		scan(new ExtensionHandler(srv));
		scan(new CliHandler(srv));
		scan(new MacroHandler(srv, psm));

		// GitHandler depends on the DEVELOPMENT setup, while DebugHandler depends on PsrvSysProps
		// dev mode, which is separate from DEV_MODE.
		if (srv.opt.getSetup() == Setup.DEVELOPMENT) scan(new GitHandler(srv));

		if (PsrvSysProps.isDevMode()) {
			scan(new DebugHandler(srv, app));
		}

		// Serves the jar cache and the extra-libs directory as /jars and /extraLibs.
		FlakResourceImpl res = new FlakResourceImpl(app);
		res.serveDir("/jars", srv.opt.getPsrvJarCache(), false);
		res.serveDir("/extraLibs", srv.extraLibMgr.getDir(), false);
		if (log.isDebugEnabled() && !routesDumped) {
			routesDumped = true;
			DumpRoutes.dumpRoutes(app);
		}
	}

	/**
	 * Registers the handler's routes with Flak and keeps it, so getHandlers lists handlers in scan
	 * order.
	 */
	private void scan(Object handler) {
		app.scan(handler);
		handlers.add(handler);
	}

	/**
	 * userIdPlugin is null until launchHTTP runs, so a call before then throws
	 * NullPointerException.
	 */
	public String getCurrentUser() {
		return userIdPlugin.getCurrentUser();
	}

	public String getCurrentIP() {
		return userIdPlugin.getCurrentIP();
	}

	public SettingsHandler getSettingsHandler() {
		return settingsHandler;
	}

	public BootHandler getBootHandler() {
		return bootHandler;
	}

	public DownloadHandler getDownloadHandler() {
		return downloadHandler;
	}

	public FlakSession getCurrentSession(Request r) {
		return psm.getCurrentSession(r);
	}

	public void closeSession(FlakSession session) {
		psm.closeSession(session);
	}

	public ToolsRepo getTools() {
		return tools;
	}

	/**
	 * Stops the HTTP app first, then releases the session manager.
	 */
	@Override public void dispose() {
		app.stop();
		Dispose.dispose(psm);
	}

	/**
	 * Closes every session of user whose auth token differs from that of except; except must not
	 * be null, since its token is read on each iteration.
	 */
	public void invalidateSessions(FlakUser user, FlakSession except) {
		Collection<FlakSession> sessions = psm.getSessions(user);
		for (FlakSession s : sessions) {
			if (!except.getAuthToken().equals(s.getAuthToken())) {
				log.info("Invalidating session for user %s", user.getId());
				psm.closeSession(s);
			}
		}
	}

	public ArrayList<Object> getHandlers() {
		return handlers;
	}

	public PersistentSessionManager getSessionManager() {
		return psm;
	}

	public ProcessHandler getProcessHandler() {
		return processHandler;
	}
}
