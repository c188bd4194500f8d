/*
 * Supplies values for the variable keys met while a module instance's raw config is dumped, and,
 * as a ConfigInspector, evaluates each property value. The fixed keys instanceId, runDir and
 * instanceDir are computed from the instance, the process and runDirRoot. Prefixed keys are routed
 * to process extra properties, group install properties, the raw config itself, other processes of
 * the group, environment properties or host properties, and any other key is read from the
 * caller's variables. resolve turns a null result or any exception into the default. Several
 * lookups return marker strings such as UNKNOWN-ENV-PROPERTY[key], and those markers bypass the
 * default.
 */
package com.dorsavia.psrv.service;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigInspector;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.PtyType;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.ixs.parse.AbstractVariableResolver;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.api.ModuleInstance0;
import com.dorsavia.psrv.repo.Environment;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.repo.ProcessGroup;
import com.dorsavia.psrv.repo.RepoPackage;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves predefined variables (instance id, run and instance directories, process,
 * install, config, environment and host properties) for a module instance and its
 * process, falling back to the given variables.
 */
public class PsrvVariableResolver extends AbstractVariableResolver implements ConfigInspector {
	private static final Log log = Logging.get(PsrvVariableResolver.class);
	public static final String INSTANCE_ID = "instanceId";
	public static final String INSTANCE_DIR = "instanceDir";
	public static final String RUN_DIR = "runDir";
	public static final String GROUP_PROCESS_PREFIX = "group.process.";
	public static final String EXTRA_PROCESS_PREFIX = "process.extra.";
	public static final String INSTALL_PREFIX = "install.";
	public static final String CONFIG_PREFIX = "config.";
	private static final String ENV_PROP_PREFIX = "env.";
	private static final String HOST_PROP_PREFIX = "host.";

	private final Environment env;
	private final ModuleInstance0 instance;

	@NotNull
	private final Config variables;
	private final com.dorsavia.psrv.repo.Process process;
	private final Host host;
	private final String runDirRoot;
	private final Config rawConfig;

	public PsrvVariableResolver(Environment env, ModuleInstance0 instance, Config variables, com.dorsavia.psrv.repo.Process process, Host host,
			String runDirRoot, Config rawConfig) {
	    this.env = env;
        this.instance = instance;
        // Null variables become an empty config, so the runDir override and the final fallback
        // lookup need no null checks.
        this.variables = variables != null ? variables : Configs.create();
		this.process = process;
		this.host = host;
		this.runDirRoot = runDirRoot;
		this.rawConfig = rawConfig;
	}

	@Override
	public String resolve(String key, String def) {
		try {
			String value = resolve0(key);
			if (value == null) {
				value = def;
			}
			return value;
		} catch (Exception e) {
			log.error(e, "Resolving %s (def=%s) in %s %s", key, def, process, instance);
			return def;
		}
	}

	private String resolve0(final @NotNull String key) {
		switch (key) {
			case INSTANCE_ID:
				return String.valueOf(instance.getId());
			case RUN_DIR:
				// A runDir entry in the caller's variables wins over the computed path.
				String overrides = variables.getString(RUN_DIR);
				if (overrides != null) return overrides;
				// E.g. runDirRoot "/opt/r" and process "p1" give "/opt/r/p1/run".
				return runDirRoot == null ? "." : String.format("%s/%s/run", runDirRoot, process.getId());
			case INSTANCE_DIR:
                // With the same root and process, instance "i1" gives "/opt/r/p1/run/i1"; no
                // override is read for this key.
                return runDirRoot == null ? String.valueOf(instance.getId()) : String.format("%s/%s/run/%s", runDirRoot, process.getId(), instance.getId());
		}
		if (key.startsWith(EXTRA_PROCESS_PREFIX)) {
			return getExtraProcessProperty(key.substring(EXTRA_PROCESS_PREFIX.length()));
		}
		if (key.startsWith(INSTALL_PREFIX)) {
			return getInstallProperty(key.substring(INSTALL_PREFIX.length()));
		}
		if (key.startsWith(CONFIG_PREFIX)) {
			// Reads back from the same raw config being dumped; e.g. "config.port" returns that
			// config's port value, while a password-typed property keeps its placeholder.
			String ptyName = key.substring(CONFIG_PREFIX.length());
			Schema s = rawConfig.getSchema();
			if (s != null) {
				Property<?> pty = s.get(ptyName, false);
				if (pty != null && pty.getType() == PtyType.PASSWORD) {
					return "${" + key + "}"; // do not disclose the password, keep the placeholder
				}
			}
			return rawConfig.getString(ptyName);
		}
		if (key.startsWith(GROUP_PROCESS_PREFIX)) {
			return getProcessProperty(key.substring(GROUP_PROCESS_PREFIX.length()));
		}
		if (key.startsWith(ENV_PROP_PREFIX)) {
			return getEnvProperty(key.substring(ENV_PROP_PREFIX.length()));
		}
		if (key.startsWith(HOST_PROP_PREFIX)) {
			return getHostProperty(key.substring(HOST_PROP_PREFIX.length()));
		}
		// Keys with no known prefix fall through to the caller's variables, and null here makes
		// resolve use the default.
		return variables.getString(key);
	}

	private String getHostProperty(String key) {
		if (host == null) {
			log.warn("Cannot resolve host property %s because host is null", key);
			// A missing host gives a marker string instead of null, so the caller's default is not
			// applied.
			return "NO-HOST-FOR-HOST-PROPERTY[" + key + "]";
		}
		Config props = host.getPropertiesMgr().getProperties();
		String value = props.getString(key);
		if (value != null) {
			return value;
		} else {
			log.warn("Undeclared host property: '" + key + "'");
			return "UNKNOWN-HOST-PROPERTY[" + key + "]";
		}
	}

	private String getEnvProperty(String key) {
		// Schema-declared environment properties are read through their Property; undeclared ones
		// fall back to the raw value with a warning.
		Property<?> property = env.getSchema().get(key, false);
		Config props = env.getPropertiesMgr().getProperties();
		if (property != null) {
			return property.getString(props);
		} else {
			log.warn("Environment property: '" + key + "' undefined in schema");
			String value = props.getString(key);
			if (value != null) {
				return value;
			}
		}
		return "UNKNOWN-ENV-PROPERTY[" + key + "]";
	}

	private String getExtraProcessProperty(String key) {
		// The schema is only consulted when the process has extra properties.
		Schema schema = env.getProcessExtraSchema(process.getId());
		Config props = process.getExtraProperties();
		if (props != null) {
			Property<?> property = schema.get(key, false);
			if (property != null) {
				return property.getString(props);
			} else {
				log.warn("Undefined process extra property: '" + key + "'");
				String value = props.getString(key);
				if (value != null) {
					return value;
				}
			}
		}
		// Unlike the host and env markers, this one has no brackets.
		return "UNKNOWN-EXTRA-PROPERTY-" + key;
	}

	private String getInstallProperty(String key) {
		if(process != null) {
			ProcessGroup group = env.getGroup(process.getGroupId());
			Config props = group.getInstallProps();
			String value = props.getString(key);
			if (value != null) {
				return value;
			}
		} else {
			log.warn("process=null for " + instance);
		}
		return "UNKNOWN-INSTALL-PROPERTY-" + key;
	}

	/**
	 * Expects "processName.property", split at the first dot, e.g. "db.port" gives process "db"
	 * and property "port"; a key without a dot returns null, so the default applies.
	 */
	private String getProcessProperty(String substring) {
		int pos = substring.indexOf(".");
		if (pos != -1) {
			String processName = substring.substring(0, pos);
			String property = substring.substring(pos + 1);
			ProcessGroup group = env.getGroup(env.getProcess(instance.getContainerId()).getGroupId());
			RepoPackage pkg = env.getRepository().getPackage(group.getPackageId());
			// The name is matched against the processes of the package version used by the
			// instance's container group.
			Optional<com.dorsavia.psrv.repo.Process> ps = pkg.getVersion(group.getVersion()).streamProcesses().filter(p -> p.getName().equals(processName)).findFirst();
			if (!ps.isPresent()){
				log.warn("Process with name '%s' not found", processName);
				return null;
			}
			com.dorsavia.psrv.repo.Process processInTmp = ps.get();
			String key = processInTmp.getKey();
			// look up the matching process of the group in the environment by its key
			com.dorsavia.psrv.repo.Process processInGrp = env.getProcesses(group).stream().filter(p -> p.getKey().equals(key)).findFirst().get();
			return processInGrp.asConfig().getString(property);
		}
		return null;
	}

	@Override
	public String inspect(String property, String value) {
		return evaluate(value);
	}
}
