/*
 * Holds the server's live Config and turns schema properties into typed settings and paths under
 * the home directory. initFromArgs builds an instance by overlaying command-line options on the
 * home's config.xml, filling in a derived server URL, setup and ports, and writing the result
 * back. Mutating calls (the resolver setters and updateAndPersist) rewrite config.xml without the
 * HOME property and notify every listener registered through subscribe. requiresReboot compares
 * the restart-sensitive properties of a candidate config against the current one.
 */
package com.dorsavia.psrv;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.IntPty;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.SchemaImpl;
import com.dorsavia.fmk2.util.cfg.Schemas;
import com.dorsavia.fmk2.util.cfg.argparse.ArgParser;
import com.dorsavia.fmk2.util.cfg.argparse.ParseResult;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.launchutils.HorizonHome;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.repo.fs.FS;
import com.dorsavia.psrv.util.FileUtil;
import com.dorsavia.psrv.util.NetUtil;
import com.dorsavia.time.ClockTimeProvider;
import com.dorsavia.util.Empty;
import com.dorsavia.util.Python;
import com.dorsavia.util.SharedTimeProvider;
import com.dorsavia.util.TimeProvider;
import com.dorsavia.util.appctx.AppContext;
import com.sun.jna.Platform;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CSOptions implements Settings {
    private final static Log log = Logging.get(CSOptions.class);

    private final File home;
    public final FS fs;
    private final AppContext ctx;
    private File psrvJarCache;
    private Config cfg;
    public static final Schema SCHEMA = Schemas.parseResource("psrv/schema_psrv.xml", CSOptions.class);
    /**
     * Listeners receive the current Config from fireUpdate; a Vector is used, so concurrent
     * subscribe calls are synchronized.
     */
    private final Vector<Consumer<Config>> listeners = new Vector<>();
    // settings whose change only takes effect after a restart
    private static final Property<?>[] REQUIRE_REBOOT;

    static {
        ((SchemaImpl) SCHEMA).setName("Settings");
        // The schema is cast to SchemaImpl only to give it a display name; the array lists the
        // properties whose change makes requiresReboot return true.
        REQUIRE_REBOOT = new Property[]{WEBSOCKET_PORT, HTTP_PORT, AGENT_PORT, USE_HTTPS, KEY_STORE_PASSWORD,
                KEY_STORE_PATH, SSH_PRIVATE_KEY, ENV, REMOTE_REPOSITORY_BRANCH};
    }

    /**
     * The home directory and FS are derived once here from the initial config, so later calls to
     * updateAndPersist do not move them.
     */
    public CSOptions(AppContext ctx, Config cfg) throws IOException {
        this.ctx = ctx;
        this.cfg = cfg;
        this.home = getHomeDir(this.cfg);
        this.fs = new FS(this.cfg);
    }

    public File getPsrvJarCache() {
        // Resolved lazily on first call and then cached, so later config changes to PSRV_JARS_DIR
        // are not picked up by this instance.
        if (psrvJarCache == null) {
            String p = PSRV_JARS_DIR.get(cfg);
            if (p == null) {
                psrvJarCache = new File(home, "jars");
            } else {
                psrvJarCache = new File(p);
            }
        }
        return psrvJarCache;
    }

    @Override
    public File getModuleCacheDir() {
        File f = MODULE_CACHE_DIR.get(cfg);
        // Without an explicit MODULE_CACHE_DIR the cache lives at <home>/module-cache.
        return f == null ? new File(getHome(), "module-cache") : f;
    }

    @Override
    public boolean commitRepoOnStartup() {
        return COMMIT_REPO_ON_START.get(cfg);
    }


    @Override
    @Deprecated
    public Collection<String> getDisabledResolverNames() {
        return DISABLED_RESOLVERS.getList(cfg);
    }

    @Override
    public Collection<String> getDisabledResolverIds() {
        return DISABLED_RESOLVER_IDS.getList(cfg);
    }

    @Override
    public boolean isResolverEnabled(String id) {
        return !getDisabledResolverIds().contains(id);
    }

    @Override
    public void setDisabledResolvers(Collection<String> ids) {
        // Writes the ids, notifies listeners with the updated config, then persists it to
        // config.xml, in that order.
        DISABLED_RESOLVER_IDS.set(cfg, ids.toArray(Empty.STRING_ARRAY));
        fireUpdate();
        save();
    }

    @Override
    public void enableResolver(String id) {
        List<String> ids = new ArrayList<>(getDisabledResolverIds());
        // List.remove(Object) removes only the first match, so the loop repeats until every
        // duplicate of the id is gone.
        while (ids.remove(id)) {
        }
        setDisabledResolvers(ids);
    }

    @Override
    public void disableResolver(String id) {
        List<String> ids = new ArrayList<>(getDisabledResolverIds());
        // The id is added only once, so disabling an already disabled resolver still rewrites and
        // saves the same list.
        if (!ids.contains(id)) {
            ids.add(id);
        }
        setDisabledResolvers(ids);
    }

    @Override
    public Setup getSetup() {
        return Python.or(SETUP.get(cfg), Setup.UNKNOWN);
    }

    public void save() {
        // The file is rewritten through writeConfig, so HOME is never stored in it.
        writeConfig(cfg, configFile());
        if (log.isDebugEnabled()) {
            log.debug("Saved %s", configFile());
        }
    }

    private void fireUpdate() {
        // Each listener's exception is logged and swallowed so one failing listener does not stop
        // the remaining ones from being notified.
        for (Consumer<Config> l : listeners) {
            try {
                l.accept(cfg);
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }

    public void subscribe(Consumer<Config> listener) {
        listeners.add(listener);
    }

    @Override
    public Config getConfig() {
        // Returns the live instance, unlike toConfig, which hands out a clone.
        return cfg;
    }

    @Override
    public boolean requiresReboot(Config cfg) {
        for (Property<?> pty : REQUIRE_REBOOT) {
            // Each property is read from the current config and from the candidate; the first
            // difference, for example HTTP_PORT 8080 against 9090, returns true.
            if (!Objects.equals(pty.get(this.cfg), pty.get(cfg))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getArtifactoryHost() {
        return ARTIFACTORY_HOST.get(cfg);
    }

    public static CSOptions initFromArgs(AppContext appContext, String[] args)
            throws Exception {
        // Command-line values are parsed first because the home directory, and with it the config
        // file to read, may itself come from -home.
        Config cfg = parseArgs(args);
        File home = getHomeDir(cfg);
        File configFile = new File(home, "config.xml");
        Config configFromFile = configFile.exists() ?
                Configs.parseXml(configFile) : Configs.create();

        // Command-line values are copied over the persisted ones, so options passed once are saved
        // and reused on later starts without them.
        cfg.dumpInto(configFromFile);
        // The fixes run before writing so the derived URL, setup and ports end up in config.xml as
        // well.
        fixServerUrl(configFromFile);
        fixSetup(configFromFile);
        fixPorts(configFromFile);
        writeConfig(configFromFile, configFile);

        // HOME is set only on the in-memory config, after writing; writeConfig strips it anyway.
        HOME.set(configFromFile, home.getCanonicalFile());
        return new CSOptions(appContext, configFromFile);
    }

    private static void writeConfig(Config cfg, File configFile) {
        // HOME is removed from a fresh copy rather than from the caller's config, so the caller
        // keeps its home setting while the file does not.
        Config copy = Configs.create();
        cfg.dumpInto(copy);
        copy.remove(HOME);
        copy.saveAsXml(configFile);
    }

    public static Config parseArgs(String... argv) {
        // The schema is loaded again from the resource relative to Main rather than reusing
        // SCHEMA, and the parser uses it to map arguments to properties.
        SchemaImpl schema = (SchemaImpl)
                Schemas.parseResource("psrv/schema_psrv.xml", Main.class);
        ArgParser parser = new ArgParser("java -jar psrv.jar [options]\n" +
                "       java -jar psrv.jar -installOnly [options]", schema)
                .doc("Use -installOnly mode to launch an installation in the specified home\n" +
                        "without launching the PSRV.\n" +
                        "\n" +
                        "Note that all options are configurable from the web app \n" +
                        "except -home. If you pass options through the command line, \n" +
                        "these will be persisted and will be taken into account if \n" +
                        "you restart the PSRV without them.");
        ParseResult result = parser.parse(argv);
        return result.getConfig();
    }

    public static File getHomeDir(Config cfg) throws IOException {
        File home = HOME.get(cfg);
        if (home == null) {
            home = PsrvHome.getDefaultHome();
        }
        // Canonicalizing makes two spellings of the same directory yield the same home.
        return home.getCanonicalFile();
    }

    private static void fixServerUrl(Config cfg) {
        String serverUrl = SERVER_URL.get(cfg);
        int port = HTTP_PORT.getInt(cfg);
        boolean https = USE_HTTPS.getBool(cfg);
        if (serverUrl == null) {
            String self = getSelf();
            serverUrl = (https ? "https://" : "http://") + self + ":" + port;
            SERVER_URL.set(cfg, serverUrl);
        } else {
            serverUrl = serverUrl.replaceFirst("^https?://", https ? "https://" : "http://");
            serverUrl = serverUrl.replaceAll("(.*):\\d+/?", "$1:" + port);
            SERVER_URL.set(cfg, serverUrl);
        }
    }

    private static void fixPorts(Config cfg) {
        // Unset ports are derived from the HTTP port: with 8080 the agent gets 8081 and the
        // websocket 8082; explicit values are left as they are.
        if (!AGENT_PORT.isSet(cfg)) {
            AGENT_PORT.set(cfg, HTTP_PORT.get(cfg) + 1);
        }
        if (!WEBSOCKET_PORT.isSet(cfg)) {
            WEBSOCKET_PORT.set(cfg, HTTP_PORT.get(cfg) + 2);
        }
        log.info("Port config: %s", Stream.of(HTTP_PORT, AGENT_PORT, WEBSOCKET_PORT)
                .map((IntPty pty) -> pty.getName() + "=" + pty.get(cfg))
                .collect(Collectors.joining(", ")));
    }

    private static void fixSetup(Config cfg) {
        // Runs in order: ARCHITECTURE is rewritten to CLIENT, a configured main host forces CLIENT
        // and disables opening the browser, and only a setup still unset after that is guessed.
        if (SETUP.get(cfg) == Setup.ARCHITECTURE) {
            log.warn("Use -setup CLIENT instead of -setup ARCHITECTURE (deprecated)");
            SETUP.set(cfg, Setup.CLIENT);
        }
        if (MAIN_HOST.isSet(cfg)) {
            SETUP.set(cfg, Setup.CLIENT);
            OPEN_BROWSER.set(cfg, false);
        }
        if (!SETUP.isSet(cfg)) {
            log.info("Guessing setup...");
            Setup setup = guessSetup();
            SETUP.set(cfg, setup);
        }
    }

    public static String getSelf() {
        String self;
        try {
            // The local host name is lowercased; the fallback names below are returned as
            // resolved.
            self = java.net.InetAddress.getLocalHost()
                    .getHostName().toLowerCase();
        } catch (UnknownHostException e) {
            // If the local host cannot be resolved, the result starts as localhost and is replaced
            // by the host name of a non-local address when one is found; a SocketException leaves
            // it as localhost.
            self = "localhost";
            try {
                InetAddress a = NetUtil.getNonLocalHostAddress();
                if (a != null) self = a.getHostName();
            } catch (SocketException e1) {
            }
        }
        return self;
    }

    public void updateAndPersist(Config cfg) {
        log.info("Persisting config in %s", home);
        File f = configFile();
        if (!f.exists()) {
            log.info("Creating config file %s", f);
            // When the file is missing it is created from the given config alone; otherwise the
            // new values are overlaid on what the file already holds, so keys absent from cfg
            // survive in the file.
            Config persisted = Configs.parseXml(f, true);
            cfg.dumpInto(persisted);
            writeConfig(persisted, f);
        } else {
            Config persisted = Configs.parseXml(f, false);
            log.info("Updating config file %s", f);
            cfg.dumpInto(persisted);
            writeConfig(persisted, f);
        }
        // The in-memory config is swapped only after the file is written, then listeners are
        // notified; home and fs are not recomputed.
        this.cfg = cfg;
        fireUpdate();
    }

    private File configFile() {
        return new File(home, "config.xml");
    }

    @Override
    public Config toConfig() {
        return cfg.clone();
    }

    @Override
    public File getHome() {
        return home;
    }

    public String getEnvironment() {
        String env = ENV.get(cfg);
        // Upper-cased, so an ENV of dev is reported as DEV; an unset ENV yields null.
        return env == null ? null : env.toUpperCase();
    }

    public File getUploadDir() {
        return new File(home, "upload");
    }

    public File getServicePackDir() {
        return new File(home, "service-packs");
    }

    @Override
    public int getWebSocketPort() {
        return WEBSOCKET_PORT.get(cfg);
    }

    @Override
    public int getAgentPort() {
        return AGENT_PORT.get(cfg);
    }

    @Override
    public int getPrimaryAgentPort() {
        // A client with a main host talks to the main server's port; otherwise this server's own
        // agent port is used.
        return getMainHost() == null ? getAgentPort() : getMainPort();
    }

    public int getHttpPort() {
        return HTTP_PORT.get(cfg);
    }

    public String getHttpProtocol() {
        return useHttps() ? "https" : "http";
    }

    @Override
    public boolean useHttps() {
        return USE_HTTPS.get(cfg);
    }

    public String getSslProtocol() {
        return SSL_PROTOCOL.get(cfg);
    }

    public String getKeyStoreType() {
        return KEY_STORE_TYPE.get(cfg);
    }

    public String getKeyStorePath() {
        return KEY_STORE_PATH.get(cfg);
    }

    public char[] getKeyStorePassword() {
        return KEY_STORE_PASSWORD.get(cfg).toCharArray();
    }

    public String getRemoteRepository() {
        return REMOTE_REPOSITORY.get(cfg);
    }

    public String getRemoteRepoBranch() {
        return REMOTE_REPOSITORY_BRANCH.get(cfg);
    }

    public String getPrivateKeyPath() {
        return SSH_PRIVATE_KEY.get(cfg);
    }

    public String getSmtpHost() {
        return SMTP_HOST.get(cfg);
    }

    public String getSmtpPort() {
        return SMTP_PORT.get(cfg);
    }

    public String getSmtpAuthUser() {
        return SMTP_AUTH_USER.get(cfg);
    }

    public String getSmtpAuthPassword() {
        return SMTP_AUTH_PASSWORD.get(cfg);
    }

    public String getReplyTo() {
        return REPLY_TO.get(cfg);
    }

    public String getMailRecipients() {
        return MAIL_RECIPIENTS.get(cfg);
    }

    public boolean isEnableMailNotifications() {
        return ENABLE_MAIL_NOTIFICATIONS.getBool(cfg);
    }

    public String getServerUrl() {
        return SERVER_URL.get(cfg);
    }

    public String getMainHost() {
        return MAIN_HOST.get(cfg);
    }

    public int getMainPort() {
        return MAIN_PORT.get(cfg);
    }

    @Override
    public Long getBackupStartupDelay() {
        return BACKUP_STARTUP_DELAY.get(cfg);
    }

    @Override
    public String getBash() {
        return BASH.get(cfg);
    }

    @Override
    @Deprecated
    public Clock getClock() {
        TimeProvider timeProvider = SharedTimeProvider.get(ctx);
        if (timeProvider instanceof  ClockTimeProvider) {
            return ((ClockTimeProvider) timeProvider).getClock();
        }
        else {
            // The deprecated Clock view works only when the shared time provider wraps a Clock;
            // any other provider throws.
            throw new IllegalStateException("timeProvider is not a ClockTimeProvider");
        }
    }
    @Override
    public TimeProvider getTimeProvider() {
        return SharedTimeProvider.get(ctx);
    }

    private static Setup guessSetup() {
        String artifactoryHost = PsrvSysProps.getArtifactoryHost();
        try {
            // If the configured artifactory host resolves, null is returned and stored as the
            // setup; any failure to resolve yields CLIENT.
            InetAddress.getByName(artifactoryHost);
            return null;
        } catch (Exception e) {
            log.debug("Error while resolving to %s, assuming CLIENT_MODE", artifactoryHost);
            return Setup.CLIENT;
        }
    }

    public String getRepositoryUrl() {
        return getHttpProtocol() + "://${host}:" + getHttpPort() + "/repository";
    }

    public Long getSPScanPeriod() {
        return SERVICE_PACK_SCAN_PERIOD.get(cfg);
    }

    public File initTmpDir() throws IOException {
        File tmp = new File(home, "tmp");
        // Any previous temp directory is deleted recursively, so each call starts from an empty
        // <home>/tmp.
        if (tmp.exists()) {
            Files.deleteRecursively(tmp);
        }
        FileUtil.mkdirs(tmp);
        return tmp;
    }

    public Path getEnvPath() {
        // The environment folder uses the upper-cased name from getEnvironment, for example
        // <home>/environments/DEV.
        return home.toPath().resolve("environments").resolve(getEnvironment());
    }

    public Path getDocPath() {
        return home.toPath().resolve("documentations");
    }

    public AppContext getAppContext() {
        return ctx;
    }

    @Override
    public boolean allowMigrations() {
        return !DISABLE_MIGRATIONS.getBool(cfg);
    }

    public java.nio.file.Path getExtraLibDir() {
        return home.toPath().resolve("extraLibs");
    }

    public boolean allowBootDepsCheck() {
        return ENABLE_BOOT_DEPS_CHECK.getBool(cfg);
    }

    @Override
    public boolean allowPackageInstallWithoutDist() {
        return ALLOW_PKG_INSTALL_WITHOUT_DIST.getBool(cfg);
    }

    public Path initBusSaveDir(String name) throws IOException {
        // Creates <home>/var/i-bus/<name> including any missing parents and returns it.
        Path dir = home.toPath().resolve(Paths.get("var", "i-bus", name));
        return java.nio.file.Files.createDirectories(dir);
    }

    @Override
    public boolean isJarChecksumEnabled() {
        return !DISABLE_JAR_CHECKSUM.getBool(cfg);
    }

    @Override
    public boolean useWsAuth() {
        return USE_WS_AUTH.getBool(cfg);
    }

    @Override
    public boolean topicRequiresAuth(String topic) {
        // Every topic requires authentication unless it is listed in WS_TOPICS_WITHOUT_AUTH.
        return !WS_TOPICS_WITHOUT_AUTH.getSet(cfg).contains(topic);
    }

    public Path getExtJars(String envName) {
        Objects.requireNonNull(envName, "envName cannot be null");
        return getExtBaseDir().resolve(envName);
    }

    public Path getExtBaseDir() {
        return getPsrvJarCache().toPath().resolve("ext");
    }

    public String getEnvName() {
        return ENV.get(cfg);
    }

    public String getPsrvVersion() {
        // When PSRV_VERSION is unset, the jar name is built from the running version as
        // psrv-<version>.jar.
        return PSRV_VERSION.get(cfg, "psrv-" + PsrvVersion.getPsrvVersion() + ".jar");
    }

    public boolean isOfflineMode() {
        return OFFLINE_MODE.getBool(cfg);
    }

    public long getFileLoaderThrottle() {
        long millis = FILE_LOADER_THROTTLE.getMillis(cfg);
        // A negative throttle selects a platform default of 1000 ms on Windows and 1 ms elsewhere.
        if (millis < 0) {
            return Platform.isWindows() ? 1000 : 1;
        }
        return millis;
    }

    public Path getToolsHome() {
        File tools = TOOLS_HOME.get(cfg);
        // An explicit TOOLS_HOME wins; otherwise the tools location is derived from the absolute
        // home path.
        return tools != null ? tools.toPath() : HorizonHome.getToolsHome(home.getAbsolutePath());
    }
}
