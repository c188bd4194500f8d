/*
 * Serves the server's settings over HTTP as a SettingsPojo built from the configuration schema,
 * and applies changes posted back. setSettings compares the posted object with getSettings and
 * writes only the differing keys into a copy of the options config. It then either persists the
 * copy at once, or schedules a persist plus reboot on the shared timer, off the request thread.
 * The reboot goes through the running server's start script manager, or through the script
 * installer when no server is available.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.SettingsPojo;
import com.dorsavia.psrv.repo.Distribution;
import com.dorsavia.timer.ll.SharedTimer;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import flak.Query;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.FlakSession;
import flak.login.WithPermission;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The server's own settings; a change of a setting that needs a reboot persists it and reboots.
 */
public class SettingsHandler {
	private static final Log log = Logging.get(SettingsHandler.class);
	/**
	 * Unknown keys are ignored when a settings map becomes a SettingsPojo, so schema properties
	 * without a matching field are dropped.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private final PsrvBoot boot;

	public SettingsHandler(PsrvBoot boot) {
		this.boot = boot;
	}

	/**
	 * Passwords are hidden from users without ADMIN.
	 */
	@Route("/api/settings")
	@JSON
	public SettingsPojo getSettings() {
		Map<String, String> m = new HashMap<>();
		// The session is null when no one is logged in, and filterPasswords is then given a null
		// user.
		FlakSession session = boot.web.getCurrentSession(boot.web.app.getRequest());
		Config cfg = PasswordUtil.filterPasswords(session == null ? null : session.getUser(), boot.opt.getConfig());
		// Only schema properties with a non-null value in the filtered config are put in the map.
		for (Property<?> p : CSOptions.SCHEMA.getProperties()) {
			String v = p.getString(cfg);
			if (v != null) {
				m.put(p.getName(), v);
			}
		}
		return MAPPER.convertValue(m, SettingsPojo.class);
	}

	/**
	 * Only the values that differ from the current settings are applied.
	 */
	@Post
	@Route("/api/settings")
	@JSON
	@WithPermission("CONFIG_PSRV")
	public SettingsPojo setSettings(SettingsPojo settings) {
		// Both sides go through the same mapper, so their values compare as the same types. The
		// current side is password-filtered, so a hidden password posted back unchanged counts as
		// no change.
		Map<?, ?> cur = MAPPER.convertValue(getSettings(), Map.class);
		Map<?, ?> next = MAPPER.convertValue(settings, Map.class);
		Config cfg = boot.opt.toConfig();
		next.forEach((k, v) -> {
			if (!Objects.equals(cur.get(k), v)) {
				// A key posted as null removes the setting; any other value is stored as its
				// String.valueOf text, e.g. a Boolean true as "true".
				if (v == null) cfg.remove((String) k);
				else cfg.set((String) k, String.valueOf(v));
			}
		});
		// requiresReboot is checked on the changed copy; on that path the persist happens inside
		// reboot rather than here.
		if (boot.opt.requiresReboot(cfg)) {
			later(() -> reboot(cfg, null));
		} else {
			boot.opt.updateAndPersist(cfg);
		}
		// Read again after the update; when a reboot was scheduled, the result may still show the
		// old values.
		return getSettings();
	}

	@Post
	@Route("/api/rebootWithVersion")
	@JSON
	@WithPermission("CONFIG_PSRV")
	public void rebootWithVersion(Query q) {
		String version = q.get("version");
		later(() -> reboot(version));
	}

	private void later(Runnable r) {
		// Defers r through the application's shared timer with a delay of 100, off the calling
		// thread.
		SharedTimer.getDefault(boot.getAppContext()).scheduleIn(r, 100);
	}

	/**
	 * Persists cfg and restarts the server through its start script; nextVersion is installed
	 * when the server boots again.
	 */
	public void reboot(Config cfg, Distribution nextVersion) {
		// Both the config and the next distribution are recorded before the restart call, so they
		// are in place when the server boots again.
		boot.opt.updateAndPersist(cfg);
		boot.setNextDistribVersion(nextVersion);
		reboot(null);
	}

	private void reboot(String psrvVersion) {
		try {
			// getServer(false) may return null; the script installer then performs the reboot.
			ProcessServer srv = boot.getServer(false);
			if (srv != null) {
				srv.getStartScriptManager().reboot(psrvVersion);
			} else {
				boot.getScriptInstaller().reboot(psrvVersion);
			}
		} catch (Exception e) {
			log.error(e, "Reboot failed");
			// Logged here, then rethrown so that the caller, or the timer running the task, sees
			// the failure.
			throw ExceptUtils.rethrow(e);
		}
	}
}
