/*
 * Plain mutable holder with one public field for each Settings key, named exactly like the key.
 * Flags are primitive booleans and most ports are ints, so an unset field reads as false or 0
 * rather than the Settings default. Durations, lists, files and passwords stay raw strings, and
 * setup uses the Setup enum.
 */
package com.dorsavia.psrv;

public class SettingsPojo {

    public boolean openBrowser;

    public String serverUrl;

    public String wsUrl;

    public int httpPort;

    public int agentPort;

    public int websocketPort;

    public String env;

    public String bash;

    // ssl stuff
    public boolean useHttps;

    public boolean useWsAuth;

    /**
     * Holds the whole list as one string, in the same form as the comma-separated default in
     * Settings.
     */
    public String wsTopicsWithoutAuth;

    public String sslProtocol;

    public String keyStoreType;

    public String keyStorePath;

    /**
     * Stored as a plain String, unlike the passwd property type in Settings.
     */
    public String keyStorePassword;

    /**
     * A textual duration such as "1m", left unparsed.
     */
    public String servicePackScanPeriod;

    public String cacheInvalidatePeriod;

    // setup
    public String remoteRepository;

    public String remoteRepositoryBranch;

    public String sshPrivateKey;

    public String gitlabToken;

    @Deprecated
    public String disabledResolvers;

    public String disabledResolverIds;

    public String snapshotPattern;

    public String artifactoryHost;

    public String psrvJarsDir;

    public boolean offlineMode;

    public String mddCodexUrl;

    // mail notifications
    public String smtpHost;

    /**
     * This port is a String here, as in Settings, while the other ports are ints.
     */
    public String smtpPort;

    public boolean useTLSProtocol;

    public String smtpAuthUser;

    public String smtpAuthPassword;

    public boolean enableMailNotifications;

    public String replyTo;

    public String mailRecipients;

    public String home;

    public String toolsHome;

    /**
     * Null when unset, since the field is an enum reference.
     */
    public Setup setup;

    public boolean enableBootDepsCheck;

    public String mainHost;

    public int mainPort;

    public String backupStartupDelay;

    public boolean disableWebSocket;

    public boolean disableHints;

    public boolean disableMigrations;

    public boolean readOnlyRepo;

    public String autoStopAfter;

    public boolean disableRepoVersionCheck;

    public boolean disableJarChecksum;

    public boolean enableLazyMirror;

    public boolean commitRepoOnStart;

    public String moduleCacheDir;

    public String customerEnvDir;

    public boolean allowPkgInstallWithoutDist;

    public String fileLoaderThrottle;

    public String defaultEnvKeys;

    public String psrvVersion;
}
