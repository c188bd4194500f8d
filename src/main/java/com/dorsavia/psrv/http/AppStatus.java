/*
 * Status snapshot sent to the web client: server version, session details, boot state and setup
 * state. Public fields and no-argument constructors let it be serialized and read back.
 * notLoggedIn gives a session that is not logged in and has no user or permissions, an empty boot
 * status, and setup UNKNOWN.
 */
package com.dorsavia.psrv.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.dorsavia.psrv.PsrvVersion;
import com.dorsavia.psrv.Setup;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.repo.EnvInfo;

import java.util.Collection;
import java.util.Map;

public class AppStatus {
    public String psrvVersion;
    public SessionInfo session;
    public BootStatus boot;
    public Setup setup;


    public AppStatus(SessionInfo session, BootStatus boot, Setup setup) {
        // The version is read when the object is built, so the three-argument constructor, and the
        // two-argument one through it, fill psrvVersion while the no-argument constructor leaves
        // it null.
        this.psrvVersion = PsrvVersion.getPsrvVersion();
        this.session = session;
        this.boot = boot;
        this.setup = setup;
    }

    public AppStatus(SessionInfo session, BootStatus boot) {
        this(session, boot, Setup.UNKNOWN);
    }

    public AppStatus() {
    }

    public static AppStatus notLoggedIn() {
        return new AppStatus(new SessionInfo(), new BootStatus());
    }

    public static class SessionInfo {
        public Map<String, Boolean> permissions;
        public String user;
        public boolean isLoggedIn;
        public boolean superUser;

        public SessionInfo() {
        }

        public SessionInfo(PsrvUser user) {
            this.isLoggedIn = true;
            this.user = user.getLogin();
            this.superUser = user.isSuperUser();
            this.permissions = user.getPermissionMap();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @JsonIgnoreProperties(value = "envInfo", allowGetters = true)
    public static class BootStatus {
        public boolean up;
        public Collection<Hint> problems;
        public long startTime;
        public EnvInfo envInfo;
        public int runId;

        public BootStatus() {
        }

        public BootStatus(boolean up, Collection<Hint> problems, long startTime) {
            this.up = up;
            this.problems = problems;
            this.startTime = startTime;
        }
    }
}
