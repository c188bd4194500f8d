/*
 * Holds one CLI profile: the connection settings and session token for a server, kept in
 * session.xml inside the profile directory. When persistence is on, each setter saves the file
 * immediately, and the constructor loads the file only if the directory already exists. isLoggedIn
 * queries the server status, records the server setup and warns once about a CLI/server version
 * mismatch. newHttpClient builds clients that carry the version header and the session cookie.
 */
package com.dorsavia.psrv.cli;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Property;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.cli.http.SimpleClient;
import com.dorsavia.psrv.cli.tool.Command;
import com.dorsavia.psrv.cli.tool.ConfigException;
import com.dorsavia.psrv.cli.tool.IOContext;
import com.dorsavia.psrv.common.VersionUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class PsrvProfile {

    public static final String PSRV_CLI_VERSION = "PSRV-CLI-Version";
    private final File dir;
    private Config cfg;
    private final boolean persist;
    /**
     * Makes the version warning print at most once per profile instance.
     */
    private boolean versionChecked;
    private final String version;

    public PsrvProfile(File dir, boolean persist) {
        this.dir = dir;
        this.persist = persist;
        cfg = Configs.create();
        if (persist) {
            if (dir.exists()) {
                load();
            }
        }
        version = getVersion();
    }
    /**
     * Uses the psrv-cli version. When that is missing or DEV, the psrv version is used with an "
     * [embedded]" suffix, unless it is DEV too, in which case the first result (null or DEV) is
     * kept.
     */
    public static String getVersion() {
        String res = VersionUtil.getAppVersion("psrv-cli", PsrvProfile.class);
        if (res == null || res.equals("DEV")) {
            String psrvVersion = VersionUtil.getAppVersion("psrv", PsrvProfile.class);
            if (!"DEV".equals(psrvVersion)) {
                res = psrvVersion + " [embedded]";
            }
        }
        return res;
    }

    private void load() {
        // A null parse result falls back to an empty config.
        cfg = Configs.parseXml(file());
        if (cfg == null) {
            cfg = Configs.create();
        }
    }

    private File file() {
        return new File(dir, "session.xml");
    }

    public int getPort() {
        return S.Profile.PORT.get(cfg);
    }

    public String getHttpProtocol() {
        boolean useHttps = S.Profile.USE_HTTPS.get(cfg);
        return useHttps ? "https" : "http";
    }

    public String getHost(boolean check) {
        String host = S.Profile.HOST.get(cfg);
        if (host == null && check) {
            // With check set, a missing host becomes a ConfigException that names the profile
            // directory.
            throw new ConfigException("Host not set in profile '%s'. Run psrv config host xxx first", dir.getName());
        }
        return host;
    }

    public void setHost(String host) {
        S.Profile.HOST.set(cfg, host);
        persist();
    }

    public void setUseHttps(String useHttps) {
        S.Profile.USE_HTTPS.set(cfg, useHttps);
        persist();
    }


    public void setPort(String port) {
        S.Profile.PORT.set(cfg, port);
        persist();
    }

    public void setSessionToken(String value) {
        S.Profile.SESSION_TOKEN.set(cfg, value);
        persist();
    }

    public void removeSessionToken() {
        S.Profile.SESSION_TOKEN.remove(cfg);
        persist();
    }

    /**
     * Writes nothing for a non-persistent profile, whose changes then live only in memory.
     */
    private void persist() {
        if (persist) {
            cfg.saveAsXml(file());
        }
    }

    public String getSessionToken() {
        return S.Profile.SESSION_TOKEN.get(cfg);
    }

    public void setSetup(String setup) {
        S.Profile.SETUP.set(cfg, setup);
        persist();
    }

    public String getSetup() {
        return S.Profile.SETUP.get(cfg);
    }

    public boolean isDevelopmentSetup() {
        return "DEVELOPMENT".equals(getSetup());
    }
    public boolean isLoggedIn(Command cmd) throws IOException {
        return isLoggedIn(newHttpClient(cmd, true), cmd.getIOContext());
    }

    public boolean isLoggedIn(SimpleClient clt, IOContext ctx) throws IOException {
        // Every call sends a GET to /api/getStatus, so callers such as the prompt reach the server
        // each time.
        Map<String, Object> s = clt.getJSON("/api/getStatus", Map.class);
        Map session = (Map) s.get("session");
        Object setup = s.get("setup");
        // The reported setup is stored and persisted, so isDevelopmentSetup follows the server.
        if (setup != null) {
            setSetup(setup.toString());
        }
        if (!versionChecked) {
            String srvVersion = (String) s.getOrDefault("psrvVersion", "DEV");
            // Warns only when both sides report a real version and the two differ; a missing
            // psrvVersion counts as DEV.
            if (version != null && !"DEV".equals(version) && !"DEV".equals(srvVersion) && !version.equals(srvVersion)) {
                ctx.getStdErr().printf("WARNING: psrv-cli version (%s) != psrv version (%s). Please re-download it from %s\n", version, srvVersion, clt.getUrl() + "/api/download/psrv-cli.jar");
            }
            versionChecked = true;
        }
        // Logged in only if a session object is present and its isLoggedIn value is exactly
        // Boolean TRUE.
        return session != null && Boolean.TRUE.equals(session.get("isLoggedIn"));
    }

    public SimpleClient newHttpClient(Command cmd) {
        return newHttpClient(cmd, true);
    }
    public SimpleClient newHttpClient(Command cmd, boolean check) {
        // PsrvClient.get(cmd) must find a PsrvClient ancestor of cmd.
        SimpleClient clt = new SimpleClient(getHttpProtocol(), getHost(check), getPort(), !PsrvClient.get(cmd).isRunningOnServer());
        clt.addHeader(PSRV_CLI_VERSION, version);
        String tok = getSessionToken();
        if (tok != null) {
            // The token goes out as the sessionToken cookie; without a token no cookie is added.
            clt.addCookie("sessionToken", tok);
        }
        return clt;
    }

    public Object getProperty(String name) {
        // name must be a property declared in S.Profile.
        Property<?> property = S.Profile._SCHEMA.get(name);
        return property.get(cfg);
    }

    public File getDir() {
        return dir;
    }
}
