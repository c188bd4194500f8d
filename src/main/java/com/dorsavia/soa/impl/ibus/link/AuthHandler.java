/*
 * Drives user authentication over one bus link, using the binary requests when the server version
 * is 1 or more and the legacy XML requests below that. authInfo remembers the last successful
 * login so onConnect can replay it after a reconnect. userPromise and tokenPromise hand the
 * outcome to callers and are swapped for fresh ones once resolved and the link drops. On the
 * binary protocol a successful login schedules token renewal on a shared timer. Queued callbacks
 * fire once on authentication, and loss callbacks fire when a token renewal fails.
 */
package com.dorsavia.soa.impl.ibus.link;

import com.dorsavia.TimeoutException;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.User;
import com.dorsavia.soa.UserCredentials;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.UserCredentialsImpl;
import com.dorsavia.soa.impl.ibus.UserAuthResponse;
import com.dorsavia.soa.impl.ibus.link.req.AuthUserBin;
import com.dorsavia.soa.impl.ibus.link.req.AuthUserXML;
import com.dorsavia.soa.impl.ibus.link.req.AuthWithTokenBin;
import com.dorsavia.soa.impl.ibus.link.req.AuthWithTokenXML;
import com.dorsavia.soa.impl.ibus.link.req.UpdatePassBin;
import com.dorsavia.soa.impl.ibus.link.req.UpdatePassXML;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.SharedTimer;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.Dispose;

import java.util.Vector;

public class AuthHandler {

    private static final Log log = Logging.get(AuthHandler.class);

    private final SOAContextImpl ctx;
    private final IbusLink link;
    private final LLTimer timer;
    // Types of authInfo:
    // For XML:
    //      - String: last token authentication
    //      - UserCredentials: last password authentication
    // For binary protocol:
    //      - UserAuthResponse: last authentication with password or token
    private Object authInfo;
    /**
     * Runnables waiting for the next authentication. Each runs once, then the list is cleared.
     */
    private final Vector<Runnable> whenAuthenticated = new Vector<>();
    /**
     * Listeners for a failed token renewal. They are kept after firing, so they run on every loss.
     */
    private final Vector<Runnable> whenDeAuthenticated = new Vector<>();
    /**
     * All callers of authenticateUser receive this object. It is replaced after a rejection there,
     * or once resolved when the link disconnects.
     */
    private PromiseImpl<User> userPromise = new PromiseImpl<>();
    private PromiseImpl<String> tokenPromise = new PromiseImpl<>();
    /**
     * At most one renewal is pending: the previous task is disposed before a new one is scheduled.
     */
    private Task renewTokenTask;


    public AuthHandler(IbusLink link) {
        this.link = link;
        this.ctx = link.getContext();
        this.timer = SharedTimer.getDefault(ctx.getAppContext());
    }

    /**
     * Replays the remembered authentication according to its runtime type, then tells the context
     * the SOA link is up. With nothing remembered, the context is told at once. A non-null
     * authInfo of any other type leads to neither.
     */
    public void onConnect() {
        if (authInfo != null) {
            log.info("Re-authenticating");
            if (authInfo instanceof String) {
                authenticateWithToken((String) authInfo)
                        .then(s -> ctx.onConnectSOA())
                        .fail(log::error);
            } else if (authInfo instanceof UserAuthResponse) {
                // Binary logins keep a UserAuthResponse, so a reconnect resubmits its token as a
                // renewal instead of the password.
                renewToken()
                        .then(user -> ctx.onConnectSOA())
                        .fail(log::error);
            } else if (authInfo instanceof UserCredentials) {
                // Must be an XML connection, where link.getServerVersion() == 0
                authenticateUser(((UserCredentials) authInfo).getLogin(),
                        ((UserCredentials) authInfo).getPassword().toCharArray())
                        .then(user -> ctx.onConnectSOA())
                        .fail(t -> {
                            // Only a timeout triggers a retry, which runs onConnect again one
                            // second later.
                            if (t instanceof TimeoutException) {
                                log.error("Failed to re-authenticate: " + t + ". Will retry.");
                                timer.scheduleIn(this::onConnect, 1000);
                            }
                        });
            }
        } else {
            ctx.onConnectSOA();
        }
    }

    /**
     * Pending promises are kept so callers waiting across the reconnect still get the result.
     * Resolved ones are swapped, which also makes isAuthenticated false until a new login
     * succeeds.
     */
    protected synchronized void onDisconnect() {
        if (userPromise.isResolved()) {
            userPromise = new PromiseImpl<>();
        }
        if (tokenPromise.isResolved()) {
            tokenPromise = new PromiseImpl<>();
        }
    }

    /**
     * Rejects unless a login has succeeded, then submits the password for that user's login with
     * onlyCheck set. On the binary path this leaves authInfo, renewal scheduling and the context's
     * user untouched.
     */
    public Promise<User> checkPassword(char[] password) {
        return Promise.compose(() -> {
           synchronized (this) {
                if (!userPromise.isResolved() || userPromise.isRejected()) {
                    throw new IllegalStateException("Must be authenticated before calling checkPassword");
                }
                return submitPasswordOrToken(userPromise.get(1).getLogin(), password, true, false);
            }
         });
    }

    public Promise<User> updatePassword(String login, char[] oldPassword, char[] newPassword) {
        // A version below 1 goes through XML without a connection check. Otherwise a disconnected
        // link gives an immediately rejected promise.
        if (link.getServerVersion() < 1) {
            return new UpdatePassXML(ctx, link.getAdminId(), login, oldPassword, newPassword).exec();
        } else if (!link.isConnected()) {
            return Promise.rejectedPromise(new IllegalStateException("Link is not connected"));
        } else {
            return Promise.compose(() -> new UpdatePassBin(ctx, link.getAdminBinId(), login, oldPassword, newPassword).exec());
        }
    }

    public Promise<User> authenticateUser(String login, char[] password) {
        log.info("authenticateUser(%s)", login);
        synchronized (this) {
            boolean rejected = userPromise.isRejected();
            boolean resolved = userPromise.isResolved();
            // When a login has already succeeded, no request is sent: the returned promise yields
            // the existing user for the same login and fails for any other login.
            if (resolved && !rejected) {
                return userPromise.thenApply(user -> {
                    if (user.getLogin().equals(login)) {
                        return user;
                    } else {
                        throw new RuntimeException("Already authenticated under another login");
                    }
                });
            } else {
                if (rejected) {
                    userPromise = new PromiseImpl<>();
                }
                // Legacy XML stores the credentials before the attempt, so onConnect can replay
                // them after a reconnect.
                if (link.getServerVersion() < 1) {
                    setAuthInfo(new UserCredentialsImpl(login, new String(password), null));
                }
            }
        }
        // While disconnected, nothing is sent and the caller gets the still-pending userPromise.
        if (link.isConnected()) {
            // On the binary path, submitPasswordOrToken has already set the user and resolved
            // userPromise by the time this chain runs.
            submitPasswordOrToken(login, password, false, false)
                    .then(ctx::setUser)
                    .thenDo(this::fireAuthenticated)
                    .then(u -> userPromise.tryResolve(u))
                    .fail(t -> userPromise.tryReject(t));
        }
        return userPromise;
    }

    private void scheduleTokenRenewal(boolean afterError) {
        // Waits half the token max age normally and a tenth after an error. A 600000 ms max age
        // gives 300000 ms, or 60000 ms after an error.
        long millis = link.getTokenMaxAgeMillis() / (afterError ? 10 : 2);
        if (log.isDebugEnabled()) {
            log.debug("Scheduling token renewal in " + millis);
        }
        Dispose.dispose(renewTokenTask);
        renewTokenTask = timer.scheduleIn(this::renewToken, millis);
    }

    /**
     * Assumes authInfo holds a UserAuthResponse and resubmits its token as a token login. When the
     * link is down or submitting throws at once, a retry is scheduled at the shorter interval and
     * a promise already resolved with null is returned. An exception with the message Closed is
     * not logged.
     */
    private Promise<User> renewToken() {
        try {
            if (link.isConnected()) {
                log.info("Renewing auth token");
                return submitPasswordOrToken(((UserAuthResponse) authInfo).user.getLogin(),
                        ((UserAuthResponse) authInfo).token.toCharArray(), false, true);
            }
        } catch (Exception e) {
            if (!"Closed".equals(e.getMessage())) {
                log.error(e);
            }
        }
        scheduleTokenRenewal(true);
        return Promise.resolvedPromise(null);
    }

    private Promise<User> submitPasswordOrToken(String login, char[] password, boolean onlyCheck, boolean isToken) {
        if (link.getServerVersion() >= 1) {
            return Promise.compose(() -> new AuthUserBin(ctx, link.getAdminBinId(), login, password, onlyCheck, isToken).exec())
                    .thenApply(resp -> {
                        // A check alone leaves state as it is. A real login stores the response
                        // for replay, restarts renewal timing, updates the context's user and
                        // resolves userPromise.
                        if (!onlyCheck) {
                            setAuthInfo(resp);
                            scheduleTokenRenewal(false);
                            ctx.setUser(resp.user);
                            userPromise.tryResolve(resp.user);
                        }
                        return resp.user;
                    })
                    .fail(t -> {
                        // Only a failed token renewal counts as losing authentication.
                        if (isToken && !onlyCheck) {
                            fireAuthenticationLost();
                        }
                    });
        } else {
            // Legacy mode for XML protocol
            return new AuthUserXML(ctx, link.getAdminId(), login, password).exec();
        }
    }

    /**
     * When connected, reuses a pending tokenPromise or replaces a resolved one, then sends the
     * token. On success it stores the returned token as a String on either protocol, so onConnect
     * replays it through this method. When disconnected, nothing is sent and the current
     * tokenPromise is returned.
     */
    public Promise<String> authenticateWithToken(String token) {
        if (link.isConnected()) {
            PromiseImpl<String> result;
            synchronized (this) {
                if (tokenPromise.isResolved()) {
                    tokenPromise = new PromiseImpl<>();
                }
                result = tokenPromise;
            }
            Promise<String> promise;
            if (link.getServerVersion() >= 1) {
                promise = Promise.compose(() -> new AuthWithTokenBin(ctx, link.getAdminBinId(), token).exec());
            } else {
                // Legacy mode for XML protocol
                promise = new AuthWithTokenXML(ctx, link.getAdminId(), token).exec();
            }
            promise
                    .then(newToken -> {
                        setAuthInfo(newToken);
                        result.tryResolve(newToken);
                        fireAuthenticated();
                    })
                    .fail(t -> result.tryReject(t));
            return result;
        }
        return tokenPromise;
    }

    public void setAuthInfo(Object auth) {
        authInfo = auth;
    }

    public void whenAuthenticated(Runnable runnable) {
        // Runs the callback at once on the caller's thread when authenticated. Otherwise it waits
        // for the next fireAuthenticated.
        if (isAuthenticated()) {
            runnable.run();
        } else {
            whenAuthenticated.add(runnable);
        }
    }

    /**
     * Needs remembered authentication info plus a user or token promise that is resolved and not
     * rejected.
     */
    public synchronized boolean isAuthenticated() {
        return authInfo != null && ((userPromise.isResolved() && !userPromise.isRejected())
                || (tokenPromise.isResolved() && !tokenPromise.isRejected()));
    }

    public void whenAuthenticationLost(Runnable runnable) {
        whenDeAuthenticated.add(runnable);
    }

    private void fireAuthenticated() {
        // Each runnable's exception is logged so the rest still run.
        whenAuthenticated.forEach(r -> {
            try {
                r.run();
            } catch(Exception e) {
                log.error(e);
            }
        });
        whenAuthenticated.clear();
    }

    private void fireAuthenticationLost() {
        whenDeAuthenticated.forEach(r -> {
            try {
                r.run();
            } catch(Exception e) {
                log.error(e);
            }
        });
    }

}
