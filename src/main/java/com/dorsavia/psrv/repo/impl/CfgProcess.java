/*
 * Config-backed process definition: nearly every accessor reads or writes one property of cfg, and
 * the parent object only decides the REST path returned by getUrl. Editing the JVM setting list,
 * the environment variables or the distribution version calls save, and so does update, whereas
 * the single-property setters leave saving to the caller. removeJvmSetting, addJvmSetting,
 * setEnvironmentVars and update first replace cfg with a clone or a fresh ConfigImpl, so asConfig
 * returns a different object afterwards than before. Argument strings are split on whitespace by
 * shared static helpers that CfgJVMSettingRule also uses.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.fmk2.util.cfg.TextPty;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.common.Urls;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.JVMSetting;
import com.dorsavia.psrv.repo.PackageClone;
import com.dorsavia.psrv.repo.ProcessType;
import com.dorsavia.psrv.repo.SchedulingType;
import com.dorsavia.psrv.repo.VersionedPackage;
import com.dorsavia.util.StringUtils;

import java.io.File;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class CfgProcess extends OnSaveTool<CfgProcess>
		implements com.dorsavia.psrv.repo.Process , S.Process {

	private static final Log log = Logging.get(CfgProcess.class);

	protected final Object parent;
	/**
	 * Not final: update, removeJvmSetting, addJvmSetting and setEnvironmentVars assign a new
	 * Config here.
	 */
	protected Config cfg;
	protected String id;

	public CfgProcess(Object parent, String id, Config cfg) {
		this.parent = parent;
		this.cfg = cfg;
		this.id = id;
		// Sets the process schema only when the config has none, leaving an existing schema in
		// place.
		if (cfg.getSchema() == null)
			cfg.setSchema(_SCHEMA);
	}

	@Override
	public void update(Config cfg) {
		// Builds a fresh config with the process schema and copies the input into it, so keys
		// absent from the input are dropped rather than kept from the old cfg; the result is then
		// saved.
		this.cfg = new ConfigImpl();
		this.cfg.setSchema(S.Process._SCHEMA);
		cfg.dumpInto(this.cfg);
		save();
	}

	@Override
	public boolean isEnabled() {
		return ENABLED.getBool(cfg);
	}

	@Override
	public void setHostId(String hostId) {
		HOST_ID.set(cfg, hostId);
	}

	@Override
	public void setIdPrefix(String idPrefix) {
		ID_PREFIX.set(cfg, idPrefix);
	}

	@Override
	public void setName(String name) { NAME.set(cfg, name); }

	@Override
	public void setType(ProcessType type) {
		TYPE.set(cfg, type);
	}

	@Override
	public void setKey(String key) { KEY.set(cfg, key); }

	@Override
	public void setPort(int port) {
		PORT.set(cfg, port);
	}

	@Override
	public void setEnabled(boolean enabled) {
		ENABLED.set(cfg, enabled);
	}

	@Override
	public String getUrl() {
		// The path depends on the parent type: an Environment gives "/api/env/process/<id>", a
		// PackageClone extends its own URL, and a VersionedPackage goes through Urls. PackageClone
		// is tested first, so a parent that is both uses the clone's URL. Any other parent, null
		// included, throws.
		if (parent instanceof Environment)
			return "/api/env/process/" + getId();
		if (parent instanceof PackageClone)
			return ((PackageClone) parent).getUrl() + "/process/" + getId();
        if (parent instanceof VersionedPackage)
            return VERSIONED_PACKAGE((VersionedPackage) parent) + "/process/" + getId();
        throw new RuntimeException("TODO: " + parent);
	}

    public static String VERSIONED_PACKAGE(VersionedPackage versionedPackage) {
        return Urls.VERSIONED_PACKAGE(versionedPackage.getPackageId(), versionedPackage.getVersion());
    }

    @Override
	public String getId() {
		return id;
	}

	@Override
	public String getIdPrefix() {
		return ID_PREFIX.get(cfg);
	}

	@Override
	public String getName() {
		return NAME.get(cfg, null);
	}

	@Override
	public String getKey() {
		return KEY.get(cfg);
	}

	@Override
	public String getGroupId() {
		return GROUP_ID.get(cfg);
	}

	@Override
	public String getPackageId() {
		return PACKAGE_ID.get(cfg);
	}

	@Override
	public void setGroupId(String groupId) {
		GROUP_ID.set(cfg, groupId);
	}

	@Override
	public String getHostId() {
		return HOST_ID.get(cfg, null);
	}

	@Override
	public int getPort() {
		return PORT.get(cfg);
	}

	@Override
	public ProcessType getType() {
		ProcessType type = TYPE.get(cfg);
		// An unset type is reported as UNKNOWN, so callers never receive null.
		return type != null ? type : ProcessType.UNKNOWN;
	}

	@Override
	public String getMainClass() {
		return MAIN_CLASS.get(cfg);
	}

	@Override
	public boolean getCleanDir() {
		return CLEAN_DIR.get(cfg);
	}

	@Override public boolean provideSoaProps() {
		return PROVIDE_SOA_PROPS.get(cfg);
	}

	@Override
	public String toXML() {
		return cfg.toXML("process");
	}

	@Override
	public List<String> getArgs() {
		return getArgs(cfg, ARGS);
	}

	@Override public List<String> getJvmArgs() {
		return getArgsStream(cfg, JVM_ARGS).collect(Collectors.toList());
	}

	@Override public void setJvmArgs(String args) {
		JVM_ARGS.set(cfg, args);
	}

	@Override public int getJdkVersion() {
		return JDK_VERSION.getInt(cfg);
	}

	@Override public Collection<String> getJvmSettings() {
		return JVM_SETTINGS.getList(cfg);
	}

	@Override
	public void setDistributionVersion(String version) {
		DISTRIBUTION_VERSION.set(cfg, version);
		// Unlike the plain setters, this one persists immediately.
		save();
	}

	@Override public String getDistributionVersion() {
		return DISTRIBUTION_VERSION.getString(cfg);
	}

	@Override public void removeJvmSetting(String id) {
		// Works on a copy, so the collection from getJvmSettings is never changed. remove drops
		// only the first match, e.g. "a,b,c" minus "b" stores "a,c", and an absent id leaves cfg
		// untouched and skips save.
		Collection<String> settings = new ArrayList<>(getJvmSettings());
		if (settings.remove(id)) {
			cfg = cfg.clone();
			JVM_SETTINGS.set(cfg, StringUtils.join(",", settings));
			save();
		}
	}

	@Override public String getProcessDependencies() {
		return S.Process.PROCESS_DEPENDENCIES.getString(cfg);
	}

	@Override public void setProcessDependencies(String ids) {
		S.Process.PROCESS_DEPENDENCIES.set(cfg, ids);
	}

	@Override public boolean allowAnyJdk() {
		return S.Process.ALLOW_ANY_JDK.getBool(cfg);
	}

	@Override public void addJvmSetting(String id) {
		Collection<String> settings = getJvmSettings();
		// Appends only when absent, so "a,b" plus "c" stores "a,b,c", while adding "a" again
		// changes nothing and does not save.
		if (!settings.contains(id)) {
			cfg = cfg.clone();
			List<String> newSettings = new ArrayList<>(settings.size() + 1);
			newSettings.addAll(settings);
			newSettings.add(id);
			JVM_SETTINGS.set(cfg, StringUtils.join(",", newSettings));
			save();
		}
	}

	@Override public void setJvmSettings(JVMSetting... settings) {
		// Replaces the whole list with the settings' ids in argument order without saving; calling
		// with no arguments stores an empty string.
		JVM_SETTINGS.set(cfg, Stream.of(settings).map(JVMSetting::getId).collect(Collectors.joining(",")));
	}

	@Override
	public boolean isCloneable() {
		return CLONEABLE.getBool(cfg);
	}

	@Override
	public boolean isDuplicated() {
		return DUPLICATED.getBool(cfg);
	}

	@Override
	public SchedulingType getSchedulingType() {
		return SCHEDULING_TYPE.get(cfg);
	}

	@Override
	public void setSchedulingType(SchedulingType schedulingType) {
		SCHEDULING_TYPE.set(cfg, schedulingType);
	}

	@Override public String getStartTime() {
		try {
			// The property parses on get, so a malformed time raises DateTimeParseException here;
			// it is logged with the process id and reported as null, the same as an unset time.
			return START_TIME.isSet(cfg) ? START_TIME.get(cfg).toString() : null;
		} catch (DateTimeParseException e) {
			log.error(e, "Invalid time format in process %s", getId());
			return null;
		}
	}

	@Override public String getStopTime() {
		try {
			return STOP_TIME.isSet(cfg) ? STOP_TIME.get(cfg).toString() : null;
		} catch (DateTimeParseException e) {
			log.error(e, "Invalid time format in process %s", getId());
			return null;
		}
	}

	@Override public TimeZone getTimeZone() {
		return TIME_ZONE.isSet(cfg) ? TIME_ZONE.get(cfg) : null;
	}

	@Override public String getTimeZoneStr() {
		return TIME_ZONE.isSet(cfg) ? TIME_ZONE.getString(cfg) : null;
	}

	@Override public String getOpeningDays() {
		// Multiple days are joined with commas; unset gives null rather than an empty string.
		return OPENING_DAYS.isSet(cfg) ? String.join(",", OPENING_DAYS.get(cfg)) : null;
	}

	@Override
	public String getCalendarId() {
		return CALENDAR_ID.get(cfg);
	}

	@Override
	public int getMaxRetries() {
		return MAX_RETRIES.get(cfg);
	}

	@Override
	public String getXmx() {
		return XMX.get(cfg);
	}

	@Override
	public void setXmx(String xmx) {
		XMX.set(cfg, xmx);
	}

	@Override
	public String getXms() {
		return XMS.get(cfg);
	}

	@Override
	public void setXms(String xms) {
		XMS.set(cfg, xms);
	}

	@Override
	public boolean includeExtraLibs() {
		return INCLUDE_EXTRA_LIBS.getBool(cfg);
	}

	@Override
	public boolean enableBackup() {
		return ENABLE_BACKUP.getBool(cfg);
	}

	@Override
	public boolean bindToHost() {
		return BIND_TO_HOST.getBool(cfg);
	}

	@Override
	public String getCustomRunDir() {
		return CUSTOM_RUN_DIR.get(cfg);
	}

	@Override
	public String getCustomExec() {
		return CUSTOM_EXEC.get(cfg);
	}

	@Override
	public String getMainId() {
		return MAIN_ID.get(cfg);
	}

	@Override
	public String getSuperId() {
		return SUPER_ID.get(cfg);
	}

	@Override
	public Collection<String> getMergedIds() {
		return MERGED_IDS.getList(cfg);
	}

	@Override
	public void setIncludeExtraLibs(boolean include) {
		INCLUDE_EXTRA_LIBS.set(cfg, include);
	}

	@Override
	public String getIncludedIndicators() {
		return INCLUDED_INDICATORS.get(cfg);
	}

	@Override
	public String getExcludedIndicators() {
		return EXCLUDED_INDICATORS.get(cfg);
	}

	@Override
	public File getFile() {
		return null;
	}

	@Override
	public List<Config> getEnvironmentVarsConfig() {
		return cfg.getNodes("environmentVar");
	}

	@Override
	public Map<String, String> getEnvironmentVars() {
		Map<String, String> res = new LinkedHashMap<>();
		for (Config v : cfg.getNodes("environmentVar")) {
			String name = environmentVar.NAME.get(v);
			String value = environmentVar.VALUE.get(v);
			// Entries whose name or value is null or blank are skipped. A repeated name keeps its
			// first position but takes the last value, e.g. A=1, B=2, A=3 gives {A=3, B=2}.
			if (name == null || name.trim().isEmpty()) continue;
			if (value == null || value.trim().isEmpty()) continue;
			res.put(name, value);
		}
		return res;
	}

	@Override
	public void addEnvironmentVar(String name, String value) {
		// Appends without checking for an existing name, so duplicates are collapsed only when
		// getEnvironmentVars reads them.
		cfg.addNode("environmentVar", Configs.create("name", name, "value", value));
		save();
	}

	@Override
	public void setEnvironmentVars(Map<String, String> vars) {
		cfg = cfg.clone();
		// Replaces every environmentVar node with one per map entry, in the map's iteration order;
		// an empty map removes them all.
		cfg.replaceNodes("environmentVar",
				vars.entrySet().stream()
						.map(e -> Configs.create(environmentVar.NAME, e.getKey(), environmentVar.VALUE, e.getValue()))
						.collect(Collectors.toList()));
		save();
	}

	@Override
	public String getLoggingRollSize() {
		// Returns null when unset instead of any default the property might define.
		return LOGGING_ROLL_SIZE.isSet(cfg) ? LOGGING_ROLL_SIZE.getString(cfg) : null;
	}

	@Override
	public String getLoggingMaxFiles() {
		return LOGGING_MAX_FILES.isSet(cfg) ? LOGGING_MAX_FILES.getString(cfg) : null;
	}

	@Override
	public boolean isLoggingCompress() {
		return LOGGING_COMPRESS.getBool(cfg);
	}

	@Override
	public int getKeepLogsFor() {
		return KEEP_LOGS_FOR.get(cfg);
	}

	public static Stream<String> getArgsStream(Config cfg, TextPty property) {
		String args = cfg.get(property);
		// Splits on runs of whitespace with no quote handling, so "-Xmx1g  -Da=b" gives two tokens
		// and "-Dx=a b" also gives two. A leading space produces an empty first token, and null or
		// empty input gives an empty stream.
		return (args != null && !args.isEmpty()) ? Stream.of(args.split("\\s+")) : Stream.empty();
	}

	public static List<String> getArgs(Config cfg, TextPty property) {
		return getArgsStream(cfg, property).collect(Collectors.toList());
	}

	@Override
	public Config asConfig() {
		return cfg;
	}

	@Override
	public String toString() {
		return "Process[" + getId() + ": " + getName() + "]";
	}
}
