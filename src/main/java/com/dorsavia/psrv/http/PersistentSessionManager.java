/*
 * Keeps login sessions in a file-backed map from auth token to user id, so they can be restored
 * when the server starts again, alongside the in-memory sessions of the base manager. The
 * constructor replays each stored entry into the base manager and drops entries whose user lookup
 * throws. addSession and closeSession update both the file map and the base manager. Lookups check
 * the base sessions first, then a separate table of temporary sessions that is never written to
 * the file. checkLoggedIn lets the login page through, fails /api paths with 403 and redirects
 * every other path to the login page.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.io.PersistentMap;
import com.dorsavia.io.Serialization;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.http.auth.AuthManager;
import com.dorsavia.util.Disposeable;

import flak.HttpException;
import flak.Request;
import flak.login.DefaultFlakSession;
import flak.login.DefaultSessionManager;
import flak.login.FlakSession;
import flak.login.FlakUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

public class PersistentSessionManager extends DefaultSessionManager implements Disposeable {

    private static final Log log = Logging.get(PersistentSessionManager.class);
    private final PersistentMap<String, String> map;
    /**
     * Temporary sessions live only in memory, keyed by auth token; Hashtable synchronizes each
     * call.
     */
    private final Map<String, FlakSession> temporarySessions = new Hashtable<>();
    /**
     * Kept here as well as in the base class because checkLoggedIn compares request paths against
     * it.
     */
    private String loginPage;

    public PersistentSessionManager(File file, AuthManager mgr) throws IOException {
        map = new PersistentMap<>(file, Serialization.STRING_SERIALIZER);

        // Stale tokens are collected first and removed after the walk, so the entry set is not
        // changed while it is being iterated.
        ArrayList<String> toRemove = new ArrayList<>();
        map.entrySet().forEach(e -> {
            try {
                // Calls the base addSession directly, so restoring a session does not write the
                // same entry back to the file map.
                super.addSession(mgr.getUser(e.getValue()), e.getKey());
            } catch (Exception e1) {
                toRemove.add(e.getKey());
                log.warn("Removing session for nonexistent user: " + e.getValue());
            }
        });
        toRemove.forEach(map::remove);
    }

    @Override
    public void setLoginPage(String loginPage) {
        this.loginPage = loginPage;
        super.setLoginPage(loginPage);
    }

    @Override
    public boolean checkLoggedIn(Request r) {
        if (isLoggedIn(r)) {
            return true;
        }
        // The login page itself must be reachable without a session, or the redirect below would
        // send the browser to it again and again.
        if (loginPage != null && r.getPath().equals(loginPage)) {
            return true;
        }
        // API paths fail with 403 instead of getting a redirect to an HTML page.
        if (r.getPath().startsWith("/api")) {
            log.debug("Forbidden (not logged in): %s", r.getPath());
            throw new HttpException(403, "Not logged in");
        }
        // Example: an unauthenticated request for /admin is redirected to the login page followed
        // by "?url=/admin".
        r.getResponse().redirect(loginPage + "?url=" + r.getPath());
        return false;
    }

    @Override
    public FlakSession addSession(FlakUser user, String token) {
        // The token is written to the file map before the base manager registers the session.
        map.put(token, user.getId());
        return super.addSession(user, token);
    }

    @Override
    public void closeSession(FlakSession session) {
        super.closeSession(session);
        map.remove(session.getAuthToken());
    }

    @Override
    public void dispose() throws Exception {
        map.dispose();
    }

    public Collection<FlakSession> getSessions(FlakUser user) {
        ArrayList<FlakSession> res = new ArrayList<>();
        // Only sessions stored in the file map are listed, as new session objects, so temporary
        // sessions never appear here.
        map.forEach((cookie, userId) -> {
            if (user.getId().equals(userId)) {
                res.add(new DefaultFlakSession(user, cookie));
            }
        });
        return res;
    }

    @Override
    protected String generateCookie(String token, String path) {
        // The cookie carries the token plus path, HttpOnly and SameSite=Strict attributes.
        return token + "; path=" + path + "; HttpOnly ; SameSite=Strict";
    }

    @Override
    public boolean isLoggedIn(Request r) {
        return getCurrentSession(r) != null;
    }

    @Override
    public FlakSession getCurrentSession(Request r) {
        String token = r.getCookie(sessionCookieName);
        if (token == null) {
            return null;
        }
        return getSessionForToken(token);
    }

    @Override
    public FlakSession getSessionForToken(String token) {
        // When a token exists in both tables, the base session wins over the temporary one.
        FlakSession session = sessions.get(token);
        if (session == null) {
            session = temporarySessions.get(token);
        }
        return session;
    }

    public void addTemporarySession(FlakSession session) {
        temporarySessions.put(session.getAuthToken(), session);
    }

    public void removeTemporarySession(String token) {
        temporarySessions.remove(token);
    }

    public String generateToken() {
        // A random UUID string serves as the new token.
        return UUID.randomUUID().toString();
    }

}
