/*
 * Sets a commit's author and committer to the user logged in on the current HTTP request, using
 * the user's id as the name and a placeholder email when the user has none. Without a request or a
 * session, the commit keeps its defaults.
 */
package com.dorsavia.psrv.util.vcs;

import com.dorsavia.psrv.http.PersistentSessionManager;
import com.dorsavia.psrv.http.auth.PsrvUser;

import flak.App;
import flak.Request;
import flak.login.FlakSession;

import org.eclipse.jgit.api.CommitCommand;

public class FlakCommitHook implements GitCommitHook {

    private final App app;
    private final PersistentSessionManager psm;

    public FlakCommitHook(App app, PersistentSessionManager psm) {
        this.app = app;
        this.psm = psm;
    }

    @Override
    public void commitHook(CommitCommand cmd) {
        Request req = app.getRequest();
        if (req != null) {
            FlakSession session = psm.getCurrentSession(req);
            if (session != null) {
                // Assumes session users are PsrvUser; any other type throws ClassCastException.
                PsrvUser user = (PsrvUser) session.getUser();
                String email = user.getEmail();
                if (email == null) {
                    email = "unknown@address";
                }
                cmd.setAuthor(user.getId(), email);
                cmd.setCommitter(user.getId(), email);
            }
        }
    }
}
