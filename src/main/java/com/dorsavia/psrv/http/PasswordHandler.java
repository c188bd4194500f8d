/*
 * Serves the password form and applies a password change for the logged-in user. The posted body
 * is read against the Password schema. Both new entries must be present and equal, the old
 * password must validate, and the new one must pass the auth manager's check before anything is
 * written. The new password is stored and hints are recomputed inside a git commit on the auth
 * directory. After that, the user's sessions are invalidated through the server, with the current
 * session passed along.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.repo.impl.S;

import flak.Request;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.FlakSession;

public class PasswordHandler extends AbstractHandler {
    public PasswordHandler(ProcessServer srv) {
        super(srv);
    }


    @Route("/api/settings/password")
    @JSON
    public void getPasswordForm() {
    }

    private static final Schema SCHEMA_PASSWORD = SchemaHandler.load("Password");


    @Route("/api/settings/password")
    @Post
    @JSON
    public void updatePassword(Request r) throws Exception {
        Config cfg = readPostConfig(SCHEMA_PASSWORD, false);

        FlakSession session = srv.web.getCurrentSession(r);

        String np1 = S.Password.NEW_PASSWORD.get(cfg);
        String np2 = S.Password.NEW_PASSWORD2.get(cfg);
        String old = S.Password.OLD_PASSWORD.get(cfg);
        if (np1 == null || np2 == null) {
            throw new RuntimeException("Invalid new password");
        }
        if (!np1.equals(np2)) {
            throw new RuntimeException("Passwords do not match");
        }

        AuthManager auth = srv.getEnvironment().getAuthManager();

        // The user record is taken from the auth manager using the session user's ID, not from the
        // session object itself.
        PsrvUser user = auth.getUser(session.getUser().getId());
        if (auth.validateUser(user, old) == null) {
            throw new RuntimeException("Invalid old password");
        }

        auth.ensureValidPassword(user, np1);

        // The password is set and the user's hints are recomputed inside the same commit, so both
        // land together.
        env.gt().commitDir(env.getAuthManager().getDir(), () -> {
            env.getAuthManager().setPassword(user.getId(), np1.toCharArray());
            srv.getHints().getUserHints(user.getId()).computeHints();

            return "";
        }, "Update password for %s", session.getUser().getId());

        srv.invalidateSessions(session.getUser(), session);
    }

}
