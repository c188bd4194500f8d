/*
 * Declares the server's configuration keys as typed property constants built with P. Each constant
 * names a key, then may add a default string and, through enif, the flag property it depends on,
 * and finally picks a type such as bool, num, str, list, dur, file, passwd or an enum. The
 * accessor methods expose typed views of these values. _SCHEMA is created from this interface, so
 * the constants and the schema describe the same keys. SettingsPojo mirrors every key as a plain
 * field.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.DurationPty;
import com.dorsavia.fmk2.util.cfg.EnumPty;
import com.dorsavia.fmk2.util.cfg.FilePty;
import com.dorsavia.fmk2.util.cfg.IntPty;
import com.dorsavia.fmk2.util.cfg.ListPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.PasswordPty;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;
import com.dorsavia.util.TimeProvider;

import java.io.File;
import java.time.Clock;
import java.util.Collection;

public interface Settings {
	BoolPty OPEN_BROWSER = P.p("openBrowser").def("true").bool();

	StringPty SERVER_URL = P.p("serverUrl").str();
	StringPty WS_URL = P.p("wsUrl").str();

	/**
	 * The three listener ports default to 8085, 8086 and 8087 in turn.
	 */
	IntPty HTTP_PORT = P.p("httpPort").def("8085").num();
	IntPty AGENT_PORT = P.p("agentPort").def("8086").num();
	IntPty WEBSOCKET_PORT = P.p("websocketPort").def("8087").num();

	StringPty ENV = P.p("env").str();
	StringPty BASH = P.p("bash").def("bash").str();

	// ssl stuff
	BoolPty USE_HTTPS = P.p("useHttps").def("false").bool();
	BoolPty USE_WS_AUTH = P.p("useWsAuth").def("true").bool();
	/**
	 * The default is one comma-separated string that holds three topics.
	 */
	ListPty WS_TOPICS_WITHOUT_AUTH = P.p("wsTopicsWithoutAuth").def("/process/status, monitor, /monitor/host").list();
	/**
	 * The SSL properties carry enif("useHttps"), which ties them to that flag. keyStorePath and
	 * keyStorePassword have no default.
	 */
	StringPty SSL_PROTOCOL = P.p("sslProtocol").def("TLS").enif("useHttps").str();
	StringPty KEY_STORE_TYPE = P.p("keyStoreType").def("JKS").enif("useHttps").str();
	StringPty KEY_STORE_PATH = P.p("keyStorePath").enif("useHttps").str();
	PasswordPty KEY_STORE_PASSWORD = P.p("keyStorePassword").enif("useHttps").passwd();
	/**
	 * Durations take short textual defaults such as "1m".
	 */
	DurationPty SERVICE_PACK_SCAN_PERIOD = P.p("servicePackScanPeriod").def("1m").dur();
	DurationPty CACHE_INVALIDATE_PERIOD = P.p("cacheInvalidatePeriod").def("1m").dur();

	// setup
	StringPty REMOTE_REPOSITORY = P.p("remoteRepository").str();
	StringPty REMOTE_REPOSITORY_BRANCH = P.p("remoteRepositoryBranch").def("master").str();
	StringPty SSH_PRIVATE_KEY = P.p("sshPrivateKey").str();
	PasswordPty GITLAB_TOKEN = P.p("gitlabToken").passwd();

	// resolvers
	@Deprecated
	ListPty DISABLED_RESOLVERS = P.p("disabledResolvers").list();
	ListPty DISABLED_RESOLVER_IDS = P.p("disabledResolverIds").list();
	/**
	 * The default regex matches versions that end in -SNAPSHOT, or that hold -dev, more
	 * characters, a plus sign and a trailing hex run. For example, 1.2-SNAPSHOT matches, and so
	 * does 1.2-dev3+g0a1b, read as 1.2, -dev, 3, +, g0a1, b.
	 */
	StringPty SNAPSHOT_PATTERN = P.p("snapshotPattern").def("(.*-SNAPSHOT|.*-dev.+\\+.*[0-9a-f]+)").str();
	StringPty ARTIFACTORY_HOST = P.p("artifactoryHost").def("artifactory.vendor.example").str();
	StringPty PSRV_JARS_DIR = P.p("psrvJarsDir").str();
	/**
	 * Properties without def(...) carry no default string, so what an absent value reads as
	 * depends on the property type.
	 */
	BoolPty OFFLINE_MODE = P.p("offlineMode").bool();
	StringPty MDD_CODEX_URL = P.p("mddCodexUrl").str();

	// mail notifications
	StringPty SMTP_HOST = P.p("smtpHost").str();
	StringPty SMTP_PORT = P.p("smtpPort").str();
	BoolPty USE_TLSPROTOCOL = P.p("useTLSProtocol").def("true").bool();
	StringPty SMTP_AUTH_USER = P.p("smtpAuthUser").str();
	PasswordPty SMTP_AUTH_PASSWORD = P.p("smtpAuthPassword").passwd();
	BoolPty ENABLE_MAIL_NOTIFICATIONS = P.p("enableMailNotifications").def("false").bool();
	StringPty REPLY_TO = P.p("replyTo").str();
	StringPty MAIL_RECIPIENTS = P.p("mailRecipients").str();

	FilePty HOME = P.p("home").file();
	FilePty TOOLS_HOME = P.p("toolsHome").file();

	/**
	 * Values map to the Setup constants, CLIENT, DEVELOPMENT, ARCHITECTURE or UNKNOWN.
	 */
	EnumPty<Setup> SETUP = P.p("setup").from(Setup.class);

	BoolPty ENABLE_BOOT_DEPS_CHECK = P.p("enableBootDepsCheck").def("true").bool();

	StringPty MAIN_HOST = P.p("mainHost").str();
	/**
	 * The default equals agentPort's default of 8086.
	 */
	IntPty MAIN_PORT = P.p("mainPort").def("8086").num();
	DurationPty BACKUP_STARTUP_DELAY = P.p("backupStartupDelay").dur();

	BoolPty DISABLE_WEB_SOCKET = P.p("disableWebSocket").bool();
	BoolPty DISABLE_HINTS = P.p("disableHints").bool();

	BoolPty DISABLE_MIGRATIONS = P.p("disableMigrations").bool();

	BoolPty READ_ONLY_REPO = P.p("readOnlyRepo").bool();
	DurationPty AUTO_STOP_AFTER = P.p("autoStopAfter").dur();
	BoolPty DISABLE_REPO_VERSION_CHECK = P.p("disableRepoVersionCheck").bool();
	BoolPty DISABLE_JAR_CHECKSUM = P.p("disableJarChecksum").bool();
	BoolPty ENABLE_LAZY_MIRROR = P.p("enableLazyMirror").bool();
	BoolPty COMMIT_REPO_ON_START = P.p("commitRepoOnStart").def("true").bool();

	FilePty MODULE_CACHE_DIR = P.p("moduleCacheDir").file();
	FilePty CUSTOMER_ENV_DIR = P.p("customerEnvDir").file();

	BoolPty ALLOW_PKG_INSTALL_WITHOUT_DIST = P.p("allowPkgInstallWithoutDist").bool();

	DurationPty FILE_LOADER_THROTTLE = P.p("fileLoaderThrottle").dur();

	FilePty DEFAULT_ENV_KEYS = P.p("defaultEnvKeys").file();

	StringPty PSRV_VERSION = P.p("psrvVersion").str();

	File getModuleCacheDir();
	boolean commitRepoOnStartup();
	@Deprecated
	Collection<String> getDisabledResolverNames();
	Collection<String> getDisabledResolverIds();
	boolean isResolverEnabled(String id);
	void setDisabledResolvers(Collection<String> ids);
	void enableResolver(String id);
	void disableResolver(String id);
	Setup getSetup();
	Config getConfig();
	boolean requiresReboot(Config cfg);
	String getArtifactoryHost();
	Config toConfig();
	File getHome();
	int getWebSocketPort();
	int getAgentPort();
	int getPrimaryAgentPort();
	boolean useHttps();
	Long getBackupStartupDelay();
	String getBash();
	@Deprecated
	Clock getClock();
	TimeProvider getTimeProvider();
	boolean allowMigrations();
	boolean allowPackageInstallWithoutDist();
	boolean isJarChecksumEnabled();
	boolean useWsAuth();
	boolean topicRequiresAuth(String topic);

	/**
	 * Interface fields initialize in textual order, so every property constant above is already
	 * set when this schema is built.
	 */
	public static final Schema _SCHEMA = Schema.create(Settings.class);

}
