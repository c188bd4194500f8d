/*
 * Serves the REST endpoints for the current environment and the environment manager: listing,
 * creating, duplicating, deleting, switching, exporting, importing and checking out environments,
 * plus reading and updating the current environment's info and settings. Most handlers delegate to
 * srv.envManager or to the inherited env and repo fields. Write operations wrap their changes in
 * env.gt() commits and then call fireUpdate so listeners see the new EnvInfo. Settings updates all
 * go through updateSettings0, which compares old and new settings to decide on agent restarts and
 * hint recomputation.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.cfg.util.JsonConfigParser;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.Settings;
import com.dorsavia.psrv.api.ImportBugReport;
import com.dorsavia.psrv.audit.AuditAction;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.http.auth.AuthConfigChecker;
import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.http.br.BugReportHandler;
import com.dorsavia.psrv.http.br.BugReportInfo;
import com.dorsavia.psrv.http.br.BugReportQuery;
import com.dorsavia.psrv.repo.Customer;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.psrv.repo.EnvInfo;
import com.dorsavia.psrv.repo.EnvInstance;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Extension;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.InstalledDistrib;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.WorkCalendar;
import com.dorsavia.psrv.repo.fs.FSEnvironment;
import com.dorsavia.psrv.repo.impl.CfgEnvSettings;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.psrv.util.notif.ActivityManager;
import com.dorsavia.soa.auth.user.MetaInfo;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.util.TimeProvider;

import flak.Query;
import flak.Request;
import flak.annotations.Compress;
import flak.annotations.Delete;
import flak.annotations.Patch;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.FlakSession;
import flak.login.WithPermission;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipInputStream;

import org.jetbrains.annotations.NotNull;

/**
 * {@link AbstractHandler} for {@code /api/env/} and {@code /api/envManager/} REST endpoints. 
 */
public class EnvHandler extends AbstractHandler {

	/**
	 * Told about every settings change made through updateSettings0, built from the environment's
	 * auth manager and the server notifier.
	 */
	private final AuthConfigChecker authConfChecker;

	public EnvHandler(ProcessServer srv) {
		super(srv);

		Environment env = srv.getEnvironment();

		authConfChecker = new AuthConfigChecker(env.getAuthManager(), srv.notif);
	}

	/** Exports the specified environment as a bug report, returning a {@link BugReportInfo} */
	@Route("/api/envManager/export/:name")
	@JSON
	public BugReportInfo exportEnv(Request r, String name) {
		BugReportHandler brh = new BugReportHandler(srv);
		brh.setEnv(srv.envManager.getEnv(name));
		BugReportQuery q = new BugReportQuery();
		// The export holds the environment itself but leaves out SOA users and audit data.
		q.includeEnv = true;
		q.exportSoaUsers = false;
		q.includeAudit = false;

		return brh.genBugReport(r, q);
	}

	/** Downloads the specified previously exported environment */
	@Route("/api/envManager/download/:fileName")
	public InputStream downloadEnv(Request r, String fileName) throws IOException {
		return new BugReportHandler(srv).downloadBugReport(fileName);
	}

	/** Returns info over current environment */
	@Route("/api/envInfo")
	@JSON
	public EnvInfo getEnvInfo() {
		return env.getInfo();
	}

	/**
	 * Edits {@linkplain EnvInfo current environment info}.
	 * 
	 * @return updated environment info
	 */
	@Route("/api/envInfo")
	@Post
	@WithPermission("CONFIGURE")
	@JSON
	public Config editEnvInfo() throws Exception {
		return editCurrentEnvInfo();
	}

	//--- Envs
	
	/**
	 * @return secondary distributions of the current environment
	 */
	@Route("/api/env/secondaryDistribs")
	@JSON
	public Collection<Distribution> getSecondaryDistribs() {
		return env.getSecondaryDistribs();
	}

	@Post
	@Route("/api/envManager/duplicate/:name/:newName")
	@WithPermission("CONFIG_PSRV")
	public void duplicateEnv(String name, String newName) throws Exception {
		// Both trailing copyEnv flags are true here, while the check-out and copy endpoints pass
		// false as the last one.
		srv.envManager.copyEnv(newName, srv.envManager.getEnv(name), true, true);
	}

	@Post
	@Route("/api/envManager/switch/:name")
	@WithPermission("CONFIG_PSRV")
	@JSON
	public void switchEnv(String name, Request r) throws Exception {
		// The audit entry is written before anything is stopped, so the attempt is logged even if
		// a later step fails.
		srv.boot.auditCurrentUser(AuditAction.SWITCH_ENV, name);
		FSEnvironment target = srv.envManager.getEnv(name);
		// stop all agent processes before switching
		ActivityManager notif = srv.notif.start("Stopping all processes before environment switch",
				act -> srv.getAgentManager().stopAllProcesses(act));
		Distribution nextVersion;
		// A one-shot flag on the target: it is cleared, and the running distribution is passed to
		// the reboot; otherwise null is passed.
		if (target.getInfo().resetDistVersion()) {
			target.getInfo().setResetDistVersion(false);
			nextVersion = srv.getEnvironment().getDistribution();
		} else {
			nextVersion = null;
		}
		notif.success();
		// The pause, the session close and the short scheduled delay let this response and the
		// notification reach the client before the server reboots with the ENV setting replaced by
		// the target name.
		Thread.sleep(500);
		FlakSession session = srv.web.getCurrentSession(r);
		if (session != null) srv.web.closeSession(session);
		SharedTimer.getDefault(srv.getContext().getAppContext()).scheduleIn(
			() -> srv.web.getSettingsHandler().reboot(Configs.fill(srv.opt.getConfig(), Settings.ENV, name), nextVersion), 100);
	}

	@Route("/api/envManager")
	@JSON
	public Map<String, EnvInfo> getEnvs() {
		return srv.envManager.getMap();
	}

	@Post
	@Route("/api/envManager")
	@WithPermission("CONFIG_PSRV")
	public void addEnv(Query q) {
		srv.envManager.createEnv(q.get("name"), true);
	}

	@Delete
	@Route("/api/envManager/:name")
	@WithPermission("CONFIG_PSRV")
	public void deleteEnv(String name) throws Exception {
		// The comparison ignores case, so "Prod" is refused while "prod" is active.
		if (name.equalsIgnoreCase(srv.envManager.getActiveEnv())) {
			throw new IllegalStateException("Cannot delete active environment " + name);
		}
		// After the environment is removed, its hints, workspace, agent runs and agent-side data
		// are cleaned up in that order.
		srv.envManager.deleteEnv(name);
		srv.getHints().deleteEnvHints(name);
		srv.workspace.deleteEnvWorkspace(name);
		srv.getAgentManager().deleteEnvRuns(name);
		srv.getAgentManager().deleteEnvInAgents(name);
	}

	@JSON
	@Route("/api/envManager/edit/:name")
	public EnvInfo getEnvInfo(String name) {
		return (srv.envManager.getEnv(name).getInfo());
	}

	@Post
	@JSON
	@Route("/api/envManager/edit/:name")
	@WithPermission("CONFIGURE")
	public Config editEnvInfo(String name) throws Exception {
		// Unknown entries are dropped without a warning here, whereas the settings endpoints use
		// WARN_IGNORE.
		Config cfg = readPostConfig(S.EnvInfo._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.IGNORE, false);
		srv.envManager.updateEnvInfo(name, cfg);
		return cfg;
	}

	@Post
	@JSON
	@Route("/api/envManager/edit")
	@WithPermission("CONFIGURE")
	public Config editCurrentEnvInfo() throws Exception {
		// Shares the named-edit path, using the current environment's name.
		return editEnvInfo(env.getName());
	}

	/**
	 * @param q query parameters as required by {@link ImportBugReport}
	 */
	@Post
	@Route("/api/envManager/import")
	@WithPermission("CONFIG_PSRV")
	public void importFromBugReport(Request req, Query q) throws Exception {
		// try-with-resources closes the zip stream, which also closes the request stream it wraps.
		try (ZipInputStream zip = new ZipInputStream(req.getInputStream())) {
			srv.envManager.importFrom(zip, QueryHelper.read(q, ImportBugReport.class));
		}
	}

	@Post
	@Route("/api/envManager/importSoaUsers")
	@WithPermission("CONFIG_PSRV")
	@JSON
	public UserListImportResult importSoaUsersFromBugReport(Request req, Query q, MetaInfo meta) throws Exception {
		// Both reset options default to false when the query leaves them out.
		boolean resetUsers = q.getBool("resetUsers", false);
		boolean resetPasswords = q.getBool("resetPasswords", false);

		try (ZipInputStream zip = new ZipInputStream(req.getInputStream())) {
			return new ImportSoaUsers(srv).importUsers(meta, zip, resetUsers, resetPasswords);
		}
	}

	@Post
	@Route("/api/envManager/checkOut")
	@WithPermission("CONFIG_PSRV")
	public void checkOutFromCustomer(Request req, Query q) throws Exception {
		String customerId = q.get("customerId");
		String srcName = q.get("src");
		String dstName = q.get("dst");

		Customer customer = repo.getCustomerManager().getCustomer(customerId);
		Environment src = customer.getEnvManager().getEnv(srcName);
		// Processes are stopped only when the check-out overwrites the environment that is
		// currently running.
		if (env.getName().equals(dstName)) {
			srv.notif.start("Stopping all processes before environment check out",
					act -> srv.getAgentManager().stopAllProcesses(act));
		}
		// The source belongs to the customer's own environment manager, and the copy lands in this
		// server's manager under dstName.
		Environment dst = srv.envManager.copyEnv(dstName, src, true, false);
		if (q.getBool("resetAdminPassword", false)) {
			AuthManager auth = dst.getAuthManager();
			// Sets the admin password to the literal "admin" in the copied environment only.
			auth.setPassword("admin", "admin".toCharArray());
		}
		if (q.getBool("ignoreFailover", false)) {
			dst.removeFailover();
		}
		if (q.getBool("ignoreHosts", false)) {
			// Deletes every host of the copy one by one by id.
			for(Host host: dst.getHosts()) {
				dst.deleteHost(host.getId());
			}
		}
		srv.envManager.fireUpdate(EnvInfo.class, dst.getInfo());
		// The copy replaced the running environment's directory, so cached resources are reset and
		// connected clients get a reload event.
		if (dst.getDir().equals(env.getDir())) {
			srv.resetResources();
			srv.getEventServer().publishReload();
		}

		// The customer and origin fields are set after the update event. The no-op commit below
		// then records them together with the copy.
		EnvInfo info = dst.getInfo();
		info.setCustomerId(customerId);
		info.setOrigName(srcName);
		info.setOrigin("Checked out from customer " + customerId + ", environment " + srcName);
		info.setCreationTime(System.currentTimeMillis());

		dst.gt().commit(() -> {}, "Check out %s environment %s into %s", customerId, srcName, dstName);
	}

	@Post
	@Route("/api/envManager/copy")
	@WithPermission("CONFIG_PSRV")
	public void copy(Request req, Query q) throws Exception {
		String srcName = q.get("name");
		Environment src = srv.envManager.getEnv(srcName);
		// The named environment is copied over the current one, keeping the current name.
		srv.envManager.copyEnv(env.getName(), src, true, false);

		EnvInfo info = env.getInfo();
		String customerId = src.getInfo().getCustomerId();
		// A source without a customer id leaves the current id as it is, and the commit message
		// then shows null.
		if (customerId != null) {
			info.setCustomerId(customerId);
		}

		env.gt().commit(() -> {}, "Copy %s environment %s into %s", customerId, srcName, env.getName());

		srv.envManager.fireUpdate(EnvInfo.class, env.getInfo());
	}	

	@JSON
	@Route("/api/env/package")
	public Collection<ProcessGroup> getInstalledPackages() { 
		return env.getInstalledPackages();
	}

	/** {@code /api/env/settings/obj} */
	@Route("/api/env/settings/obj")
	@JSON
	public CfgEnvSettings getSettings() {
		return env.getSettings();
	}

	/** {@code /api/env/settings[?defaults]} */
	@Route("/api/env/settings")
	@JSON
	public Config getSettingsAsConfig(Query q) {
		Config cfg = env.getSettingsConfig();
		// With ?defaults, schema defaults are filled into the config before filtering, so the
		// client sees the values it would otherwise have to infer.
		if(q.getBool("defaults", false)) {
			S.EnvSettings._SCHEMA.fillDefaults(cfg);
		}
		// Password entries are filtered for the calling user before the config leaves the server.
		return PasswordUtil.filterPasswords(currentUser(), cfg);
	}

	@Route("/api/env/settings")
	@JSON
	@Post
	@WithPermission("CONFIGURE")
	public Config updateSettingsAsConfig() throws Exception {
		return PasswordUtil.filterPasswords(currentUser(), updateSettings().asConfig());
	}
	
	@Route("/api/env/settings")
	@JSON
	@Patch
	@WithPermission("CONFIGURE")
	public Config patchSettings() throws Exception {
		// Works on a clone so the live settings stay untouched until the commit. Posted entries
		// are dumped over it, so keys the client omits keep their current values.
		Config settings = env.getSettings().asConfig().clone();
		readPostConfig(S.EnvSettings._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_IGNORE, false).dumpInto(settings);
		return PasswordUtil.filterPasswords(currentUser(), updateSettings0(settings).asConfig());
	}	

	@Route("/api/env/settings/obj")
	@JSON
	@Post
	@WithPermission("CONFIGURE")
	public CfgEnvSettings updateSettings() throws Exception {
		Config cfg = readPostConfig(S.EnvSettings._SCHEMA, JsonConfigParser.UnknownEntryBehaviour.WARN_IGNORE, false);
		return updateSettings0(cfg);
	}

	@NotNull
	private CfgEnvSettings updateSettings0(Config cfg) throws Exception {
		// A cloned snapshot of the old settings, used below for the password restore and for the
		// before/after comparisons.
		CfgEnvSettings confBefore = new CfgEnvSettings(env.getSettingsConfig().clone());
		boolean startAgentBefore = confBefore.startLocalAgent();
		
		boolean isAdmin = currentUser().hasPermission("ADMIN");
		// Works with filterPasswords on the way out: the previous config and the admin flag are
		// given so hidden password values in the posted config can be put back.
		PasswordUtil.restorePasswords(cfg, confBefore.asConfig(), isAdmin);
		
		// The settings are replaced inside a commit that covers settings.xml in the environment
		// directory.
		env.gt().commitDir(new File(env.getDir(), "settings.xml"), () -> { env.setConfig(cfg);}, "Update env settings");

		srv.envManager.fireUpdate(EnvInfo.class, env.getInfo());
		CfgEnvSettings confAfter = env.getSettings();
		env.fireSettingsUpdate(confAfter);
		// Only a change to startLocalAgent acts here. Turning it off disposes the local agent, and
		// turning it on restarts it.
		if(startAgentBefore != confAfter.startLocalAgent()) {
			if(startAgentBefore) {
				srv.getLocalAgent().dispose();
			} else {
				srv.restartLocalAgent();
			}
		}
		// Hints are recomputed later only when the local-agent flag or Xmx changed. For example,
		// Xmx going from 512m to 1g triggers it, while an unrelated setting does not.
		if (needToRecomputeHints(confBefore, confAfter)) {
			srv.getHints().computeEnvHintsLater();
		}
		authConfChecker.onSettingsUpdated(env.getSettingsConfig());
		return confAfter;
	}

	/**
	 * Uses Objects.equals for Xmx so that null on both sides counts as unchanged.
	 */
	private boolean needToRecomputeHints(CfgEnvSettings confBefore, CfgEnvSettings envSettings) {
		return
			confBefore.startLocalAgent() != envSettings.startLocalAgent() 
			|| !Objects.equals(confBefore.getXmx(), envSettings.getXmx());
	}

	/**
	 * The payload of GET /api/env, gathering the environment's state into one response. Each field
	 * is filled by getEnv.
	 */
	public static class EnvDetail {
		public EnvInfo info;
		public long timestamp;
		public CfgEnvSettings settings;
		public Map<String, EnvInfo> envManager;
		public Collection<PsrvUser> users;
		public Collection<InstalledDistrib> installedDistribs;
		public Collection<Distribution> secondaryDistribs;
		public Collection<ProcessGroup> processGroups;
		public Collection<com.dorsavia.psrv.repo.Process> processes;
		public Collection<EnvInstance> instances;
		public Collection<Host> hosts;
		public Collection<Extension> extensions;
		public Collection<WorkCalendar> calendars;
		public Collection<Hint> hints_psrv;
		public Collection<Hint> hints_env;
		public Collection<Hint> hints_user;
	}

	/** {@code /api/env} */
	@JSON
	@Route("/api/env")
	@Compress
	public EnvDetail getEnv(Request r) {
		TimeProvider timeProvider = srv.opt.getTimeProvider();
		long startTime = timeProvider.currentTimeMillis();
		
		EnvDetail e = new EnvDetail();

		// use instances from distribution
		final Collection<EnvInstance> envInstances = env.getDistribution() != null 
				? env.getModuleInstances() : Collections.emptyList();

		e.info = env.getInfo();
		e.settings = env.getSettings();
		e.envManager = srv.envManager.getMap();
		// Only ADMIN users get the user list; others get an empty collection, not null.
		if (currentUser().hasPermission("ADMIN")) {
			e.users = srv.getEnvironment().getAuthManager().getUsers();
		}
		else
		{
			e.users = Collections.emptyList();
		}
		e.installedDistribs = env.getInstalledDistribs();
		e.secondaryDistribs = env.getSecondaryDistribs();
		e.processGroups = env.getGroups();
		e.processes = env.getProcesses();
		e.instances = envInstances;
		e.hosts = env.getHosts();
		e.extensions = env.getExtensions();
		e.calendars = env.getCalendarMgr().getCalendars();
		e.hints_psrv = srv.getHints().getPsrvHints().getHints(true);
		e.hints_env = srv.getHints().getEnvHints().getHints(true);
		// User hints are looked up by the id of the user in the current web session.
		e.hints_user = srv.getHints().getUserHints(srv.web.getCurrentSession(r).getUser().getId()).getHints(true);
		// The timestamp is the midpoint of the gathering time, e.g. a start of 1000 and an end of
		// 1040 give 1020.
		e.timestamp = (timeProvider.currentTimeMillis() + startTime) / 2;
		
		return e;
	}

}
