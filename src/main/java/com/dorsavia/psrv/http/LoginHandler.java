/*
 * Handles login, logout, app status and the app page. Failed logins are counted per login name in
 * memory. When the count reaches the environment's limit, the user is locked through a git commit
 * in the user's directory and the counter is cleared. A successful login opens a session through
 * PersistentSessionManager, is audited and recomputes the user's hints. The constructor also
 * installs an unknown-page handler that serves index.html for other GET paths of a logged-in
 * session.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.PsrvBoot;
import com.dorsavia.psrv.audit.AuditAction;
import com.dorsavia.psrv.http.auth.PsrvUser;
import com.dorsavia.psrv.util.notif.ActivityManager;

import flak.App;
import flak.Form;
import flak.HttpException;
import flak.Request;
import flak.Response;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.FlakSession;
import flak.login.LoginNotRequired;
import flak.login.SessionManager;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

public class LoginHandler {

    private static final Log log = Logging.get(LoginHandler.class);

    private final App app;
    private final PersistentSessionManager sm;
    /**
     * Keyed by login name and changed from concurrent requests, hence a concurrent map; entries
     * are removed on a successful login or when a user is locked.
     */
    private final Map<String, Integer> failedLoginAttempts = new ConcurrentHashMap<String, Integer>();
    private final PsrvBoot srv;

    /**
     *
     * @param srv server
     * @param app flak app
     * @param psm  PersistentSessionManager
     */
    public LoginHandler(PsrvBoot srv, App app, PersistentSessionManager  psm) {
        this.srv = srv;
        this.app = app;
        this.sm = psm;
        app.setUnknownPageHandler(req -> {
	        Response resp = app.getResponse();
	        // API, boot and non-GET requests to unknown paths get a 404 rather than the app page.
	        if (!req.getMethod().equals("GET") || req.getPath().startsWith("/api") || req.getPath().startsWith("/boot")) {
	            log.warn("Invalid URL: %s %s", req.getMethod(), req.getPath());
	            resp.setStatus(404);
	        } else{
	            // Any other GET path of a logged-in session receives index.html with the security
	            // headers and status 200.
	            if (sm.checkLoggedIn(req) ){
	                req.getResponse().setStatus(200);
	                log.info("Redirecting %s to index.html", req.getPath());
	                HttpHeaderUtil.addSecurityHeadersForApp(req.getResponse(),srv.opt);
	                Files.pipe(openIndexHtml(), req.getResponse().getOutputStream());
	            }
            }
        });
    }

    @Route("/api/getStatus")
    @JSON
    @LoginNotRequired
    public AppStatus getAppStatus(Request req, SessionManager sm){
        FlakSession session = sm.getCurrentSession(req);
        // Without a session the status carries an empty, anonymous session info.
        if (session == null) return new AppStatus(new AppStatus.SessionInfo(), srv.getBootStatus(),srv.opt.getSetup());
        PsrvUser user = (PsrvUser) session.getUser();
        user.hasPermission("FOO");
        return  new AppStatus(getLoginInfo(user), srv.getBootStatus(),srv.opt.getSetup());
    }

    private AppStatus.SessionInfo getLoginInfo(PsrvUser user){
        return  new AppStatus.SessionInfo(user);
    }

    public int getMaxFailedLoginAttempts() {
        // Until the server is up the limit is Integer.MAX_VALUE, so no account can be locked
        // during boot.
        if (!srv.isUp())
            return Integer.MAX_VALUE;
        return srv.getEnvironment().getSettings().getMaxFailedLoginAttempts();
    }

    private void resetFailedLoginAttempt(String login){
        failedLoginAttempts.remove(login);
    }

    private boolean incrementFailedLoginAttempts(String login) {
        // merge stores 1 on the first failure and adds 1 after that; with a limit of 3, the third
        // failure returns true.
        return failedLoginAttempts.merge(login, 1 , (o1, o2) -> o1 + 1) >= getMaxFailedLoginAttempts();
    }

    @LoginNotRequired
    @Route("/api/login")
    @Post
    @JSON
    public AppStatus postLogin(Form form, Response resp, Request req) {
        String login = form.get("login");
        String pass = form.get("password");
        // 403 is kept for bad credentials or a locked user; 503 is used when validation itself
        // throws, with the exception message as text when it has one.
        int failedLoginStatusCode = 403;
        String failedLoginMsg = "Invalid login attempt for '"+login +"'";
        String ip = req.getRemoteAddress().getAddress().getHostAddress();

        ActivityManager act = start("Logging in %s from %s", login, ip);

        PsrvUser user;
        try {
            user = srv.validateUser(login, pass);
            if (user == null)
                log.warn(failedLoginMsg);
            else if (user.isLocked()) {
            	log.warn(failedLoginMsg + " (user locked)");
            	// A locked user takes the same failure path as a wrong password, including
            	// counting the attempt.
            	user = null;
            }
        } catch (RuntimeException e) {
            log.warn("Credentials validation failed for '" + login + "'", e);
            failedLoginStatusCode = 503;
            String message = e.getMessage();
            if (message != null) {
                failedLoginMsg = message;
            }
            user = null;
        }
        if (user == null) {
            // If we entered a non existing user, this throws NoSuchElementException
            try {
                // The lookup comes before the increment, so failures for unknown names are never
                // counted or locked.
                PsrvUser affectedUser = srv.getAuthManager().getUser(login);
                if (incrementFailedLoginAttempts(login)){
                    // The counter is cleared when the user is locked, so counting starts again
                    // from zero.
                    resetFailedLoginAttempt(login);

                    srv.audit(AuditAction.USER_LOCKED, login, ip, null);
                    srv.getEnvironment().gt().commitDir(affectedUser.getDir(),
                        () -> srv.getAuthManager().lock(affectedUser), "Lock user %s", login);
                    log.warn("Too many login failure, user '" + login + "' locked");
                }
            } catch (NoSuchElementException e) {
                // NOP
            }
            srv.audit(AuditAction.LOGIN_FAILED, login, ip, null);
            act.reject(failedLoginMsg);
            throw new HttpException(failedLoginStatusCode, failedLoginMsg);
        }

        // Success clears the counter, so only consecutive failures count toward the limit.
        resetFailedLoginAttempt(login);

        log.info("Logging in: user "+login);

        sm.openSession(app, user, resp);
        srv.audit(AuditAction.LOGIN, login, ip, null);

        srv.computeUserHints(login);

        act.success();

        return new AppStatus(new AppStatus.SessionInfo(user), srv.getBootStatus(),srv.opt.getSetup());
    }

    private ActivityManager start(String fmt, Object... args) {
        // NB: in some cases (connect), server is not available, but still can be used to notify
        ProcessServer s = srv.getServer(false);
        // ActivityManager.DUMMY lets callers call success or reject without checking for null.
        return s != null ? s.notif.start(fmt, args) : ActivityManager.DUMMY;
    }

    @LoginNotRequired
    @Route("/")
    public InputStream index(Response r) {
    	HttpHeaderUtil.addSecurityHeadersForApp(r,srv.opt);
        try {
            return openIndexHtml();
        } catch (Exception e) {
            log.error(e,e);
            // A missing page still answers with a short text instead of an error status.
            return new ByteArrayInputStream("Index not found".getBytes());
        }
    }

    @Route("/index.html")
    public void indexHtml(Response r) {
        r.redirect("/");
    }
    
    @Route("/api/logout")
    @JSON
    public AppStatus logout(Request r) {
        FlakSession session = sm.getCurrentSession(r);
        if (session != null) {
        	// The session is closed first; the user id is then read from the closed session's user
        	// for the audit.
        	sm.closeSession(session);
            String userId = session.getUser().getId();
        	String ip = r.getRemoteAddress().getHostName();
            String msg = String.format("%s logged out from %s", userId, ip);
            srv.audit(AuditAction.LOGOUT, userId, ip, null);
			log.info(msg);
            start(msg).success();
        }
        // Always returns the anonymous status, whether or not a session existed.
        return new AppStatus(new AppStatus.SessionInfo(), srv.getBootStatus(), srv.opt.getSetup());
    }

    @Post
    @Route("/api/logout")
    public void postLogout(Request r) {
        logout(r);
    }

    private InputStream openIndexHtml() throws IOException {
        // Outside dev mode the page comes from the classpath, with index.dev.html as a fallback;
        // in dev mode it is read from disk under RESOURCE_PATH.
        if (!PsrvWeb.DEV_MODE) {
            InputStream in = getClass().getResourceAsStream("/app/index.html");
            if (in == null)
                in = getClass().getResourceAsStream("/app/index.dev.html");
            if (in == null) throw new IOException("Not found: /app/index.html");
            return in;
        }
        return new FileInputStream(PsrvWeb.RESOURCE_PATH + "/index.html");
    }
}
