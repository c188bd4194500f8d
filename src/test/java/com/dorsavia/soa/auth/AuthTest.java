/*
 * Exercises the server's user auth service over a loopback connection, mostly through logged-in
 * clients and partly through the server's own context. setUp starts a local test server on a free
 * port and seeds an admins group with the admin and user-admin permissions plus a root user. login
 * connects and authenticates further clients and queues each one for disposal. failure turns an
 * expected rejection into its text so tests can match message fragments. Events from PermAPI,
 * group subscriptions and SuperUserManager listeners are gathered in blocking queues and polled in
 * order, so each expected sequence depends on the order the server emits them.
 */
package com.dorsavia.soa.auth;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.cfg.LongPty;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.AuthAPI;
import com.dorsavia.soa.auth.user.PermAPI;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.UserEvent;
import com.dorsavia.soa.auth.user.UserInfo;
import com.dorsavia.soa.auth.user.UserPerms;
import com.dorsavia.soa.auth.user.hook.UserModificationException;
import com.dorsavia.soa.auth.user.hook.UserModificationHook;
import com.dorsavia.soa.auth.user.hook.UserModificationHookAPI;
import com.dorsavia.soa.auth.user.impl.PermImpl;
import com.dorsavia.soa.auth.user.impl.PermSpecImpl;
import com.dorsavia.soa.auth.user.impl.SOAPerm;
import com.dorsavia.soa.auth.user.impl.UserInfoImpl;
import com.dorsavia.soa.auth.user.impl.util.SuperUserManager;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.UserCredentialsImpl;
import com.dorsavia.soa.impl.ibus.AuthToken;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.link.req.AuthUserBin;
import com.dorsavia.soa.impl.ibus.srv.ServerContextFactory;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.pwd.LegacyCredentialsHasher;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

/**
 * The SOA server's user auth service used by clients over the bus: users, groups, permissions,
 * password checks, the PermAPI cache, modification hooks and super users.
 */
public class AuthTest {
    /**
     * Shared wait limit handed to every Promise.get call in this class, including the one inside
     * failure.
     */
    static final long T = 20_000;
    /**
     * tearDown disposes everything here as one array; login inserts clients at index 0, so they
     * come before the server that setUp added first.
     */
    final List<Object> toDispose = new ArrayList<>();
    int port;
    SOAContext srv;

    @Before
    public void setUp() throws Exception {
        // Binding to port 0 lets the system pick a free port; the socket is closed at once so the
        // test server can bind that same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        srv = ServerContextFactory.createLocalTestServer(port, "SRV");
        toDispose.add(srv);
        // Seeding goes through the server's own context, so the first group and user exist before
        // any client has to log in.
        UserAuthService local = srv.queryService(UserAuthService.class).get(T);
        local.createGroup("admins").get(T);
        // These two permissions are what later let root manage users and groups, and what joe
        // lacks when he is refused.
        local.addPermissions("admins", SOAPerm.ADMIN(), SOAPerm.USER_ADMIN()).get(T);
        local.createUser("root", "root-pw", "admins").get(T);
    }

    @After
    public void tearDown() {
        Dispose.dispose(toDispose.toArray());
    }

    SOAContext login(String id, String login, String pwd) throws Exception {
        // The connection is awaited with a plain get() and no limit; only the password login is
        // bounded by T.
        SOAContext c = new SOAContextBuilder().processId(id).connectToSOA("127.0.0.1", port).get();
        toDispose.add(0, c);
        c.authenticateWithPassword(login, pwd.toCharArray()).get(T);
        return c;
    }

    /**
     * Returns the text of the exception p ends with. If p resolves instead, fail throws an
     * AssertionError outside the try, so the trailing return is never reached.
     */
    static String failure(Promise<?> p) {
        try {
            p.get(T);
        } catch (Exception e) {
            return String.valueOf(e);
        }
        fail("no failure");
        return null;
    }

    @Test
    public void usersGroupsPermissionsAndCache() throws Exception {
        // root holds the admin permissions from setUp, so this session may create and delete users
        // and groups.
        SOAContext admin = login("ADMIN", "root", "root-pw");
        UserAuthService uas = admin.queryService(UserAuthService.class).get(T);
        PermAPI api = PermAPI.get(admin);
        // Groups are loaded before subscribing, so the first event received is a SNAPSHOT and
        // later changes arrive as INSERT, UPDATE and DELETE.
        api.loadAllGroups().get(T);
        BlockingQueue<ListEvent<UserPerms>> events = new ArrayBlockingQueue<>(100);
        api.subscribe(events::add).get(T);
        assertEquals(ListEvent.Type.SNAPSHOT, events.poll(10, TimeUnit.SECONDS).getType());

        // desk holds 'monitored' and bosses hold 'supervise' transitive on desk, so once both
        // users exist the listener records the pair 'boss>ann'.
        SuperUserManager supers = new SuperUserManager(admin, "monitored", "supervise");
        BlockingQueue<String> supervision = new ArrayBlockingQueue<>(100);
        supers.addListener((active, sup, slaves) -> slaves.forEach(s -> supervision.add(sup.getLogin() + ">" + s.getLogin())));

        uas.createGroup("desk", "Trading desk").get(T);
        // 'trade' is granted transitively on EUR only, which is why the later checks accept EUR
        // and reject USD for ann.
        uas.addPermissions("desk", PermImpl.transitive("trade", "EUR", null), PermImpl.simple("monitored", null)).get(T);
        uas.createGroup("bosses").get(T);
        uas.addPermissions("bosses", PermImpl.transitive("supervise", "desk", null)).get(T);
        User ann = uas.createUser("ann", "ann-pw", "desk").get(T);
        uas.createUser("boss", "boss-pw", "bosses").get(T);
        assertEquals(ann.getId(), uas.getUser("ann").get(T).getId());
        assertTrue(uas.getGroup("desk").get(T).hasPermission("trade"));

        // next skips unrelated events until it reaches ann's INSERT.
        UserPerms perms = next(events, ListEvent.Type.INSERT, "ann");
        assertTrue(perms.hasPermissionOn("trade", "EUR"));
        assertFalse(perms.hasPermissionOn("trade", "USD"));
        assertTrue(api.getUser("ann").hasPermission("monitored"));
        assertEquals("boss>ann", supervision.poll(10, TimeUnit.SECONDS));

        // a group change reaches the cached permissions of its members
        uas.removePermissions("desk", PermImpl.transitive("trade", "EUR", null)).get(T);
        // The UPDATE event carries ann's recomputed permissions, which no longer include 'trade'.
        assertFalse(next(events, ListEvent.Type.UPDATE, "ann").hasPermission("trade"));

        // password check and update
        assertEquals("ann", uas.checkPassword("ann", "ann-pw").get(T).getLogin());
        // The arguments are login, new password and old password; the old one must match, as the
        // 'Invalid old password' case elsewhere shows.
        uas.updatePassword(new UserCredentialsImpl("ann", "ann-pw2", "ann-pw")).get(T);
        // A fresh login with the new password shows that the update took effect.
        login("ANN", "ann", "ann-pw2");

        uas.deleteUser("ann").get(T);
        next(events, ListEvent.Type.DELETE, "ann");
        // getUser with false gives null once the cache has dropped ann after the DELETE event.
        assertNull(api.getUser("ann", false));
        assertEquals(1, uas.getUsers().get(T).stream().filter(u -> u.getLogin().equals("boss")).count());
    }

    /**
     * Polls up to 10 seconds per event, scans each event's elements for the wanted type and login,
     * and throws AssertionError when a poll times out. Events that don't match are consumed and
     * lost, so callers must ask for them in the order the server sends them.
     */
    static UserPerms next(BlockingQueue<ListEvent<UserPerms>> events, ListEvent.Type type, String login) throws Exception {
        for (ListEvent<UserPerms> e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            for (UserPerms u : e.elements()) if (e.getType() == type && u != null && login.equals(u.getLogin())) return u;
        }
        throw new AssertionError("no " + type + " event for " + login);
    }

    @Test
    public void credentialsStatesHooksAndRights() throws Exception {
        UserAuthService local = srv.queryService(UserAuthService.class).get(T);
        UserModificationHookAPI hooks = UserModificationHookAPI.get(srv).get(T);
        hooks.addHook(new UserModificationHook() {
            // init resolves at once, so the hook is ready as soon as it is added.
            public Promise<?> init(UserAuthService svc) {
                return Promise.resolvedPromise("");
            }

            // A hook vetoes a change by throwing; the exception text reaches the caller and is
            // matched through failure.
            public void beforeModification(UserInfo newUser, User oldUser) throws UserModificationException {
                if (newUser.getLogin().startsWith("tmp")) throw new UserModificationException("no temporary logins");
            }
        });
        assertTrue(failure(local.createUser("tmp1", "x")), failure(local.createUser("tmp1", "x")).contains("no temporary logins"));
        // A login with a space and '!' is refused by format validation before any user is stored.
        assertTrue(failure(local.createUser("bad login!", "x")).contains("Invalid login format"));
        local.createUser("joe", "joe-pw").get(T);
        assertTrue(failure(local.createUser("joe", "x")).contains("already exists"));
        // a kept legacy hash, made with the login, still checks
        UserInfoImpl old = new UserInfoImpl("old");
        // createUser receives a prepared UserInfoImpl whose salt and hash are already set and
        // which carries no password; the hash is computed with the login as well as the password.
        old.setSalt("c2FsdA==");
        old.setHash(new LegacyCredentialsHasher(LegacyCredentialsHasher.SHA_1_ALGORITHM, LegacyCredentialsHasher.DEFAULT_ENCODING).hashCredentials("old", "old-pw", "c2FsdA=="));
        local.createUser(old).get(T);

        UserAuthService uas = login("ADMIN", "root", "root-pw").queryService(UserAuthService.class).get(T);
        // A wrong password and an unknown login give the same message. Only the wrong password for
        // an existing user raises joe's failed count to 1, and the successful check that follows
        // resets it to 0.
        assertTrue(failure(uas.checkPassword("joe", "wrong")).contains("Invalid login or password"));
        assertTrue(failure(uas.checkPassword("nobody", "x")).contains("Invalid login or password"));
        assertEquals(1, uas.getUser("joe").get(T).getFailedLoginCount());
        assertEquals(0, uas.checkPassword("joe", "joe-pw").get(T).getFailedLoginCount());
        assertEquals("old", uas.checkPassword("old", "old-pw").get(T).getLogin());
        assertTrue(failure(uas.updatePassword(new UserCredentialsImpl("joe", "new", "wrong"))).contains("Invalid old password"));

        // Each flag is cleared right after its check, so joe can still log in further down.
        uas.setBlocked("joe", true).get(T);
        assertTrue(failure(uas.checkPassword("joe", "joe-pw")).contains("blocked"));
        uas.setBlocked("joe", false).get(T);
        uas.setInactive("joe", true).get(T);
        assertTrue(failure(uas.checkPassword("joe", "joe-pw")).contains("inactive"));
        uas.setInactive("joe", false).get(T);

        // a user without the admin permissions may not manage users or groups
        UserAuthService asJoe = login("JOE", "joe", "joe-pw").queryService(UserAuthService.class).get(T);
        assertTrue(failure(asJoe.createUser("eve", "x")).contains("does not have permission"));
        assertTrue(failure(asJoe.createGroup("g")).contains("does not have permission"));
        assertTrue(failure(asJoe.getUsers()).contains("does not have permission"));
        // Registering user properties needs the admin permissions too.
        assertTrue(failure(asJoe.registerUserProperties(new LongPty(Configs.create("name", "room")))).contains("does not have permission"));
        Collection<User> users = uas.getUsers().get(T);
        // Three users: root from setUp, joe and old; tmp1 and 'bad login!' were refused.
        assertEquals(3, users.size());
    }

    @Test
    public void tokensGroupSubscriptionsAndProperties() throws Exception {
        // The cast gives access to token generation and to the server link behind the context.
        SOAContextImpl s = (SOAContextImpl) srv;
        List<AuthToken> issued = new CopyOnWriteArrayList<>();
        ServerIbusLink link = (ServerIbusLink) s.getLink();
        // Records every AuthToken the link issues, including the renewals seen further down.
        link.setAuthTokenListener(issued::add);
        // A short maximum age for password tokens makes the client renew the admin token several
        // times within the polling loop below.
        link.setPasswordTokenMaxAge(1000);
        // a process token is exchanged for a new one, which replaces it; expired or foreign tokens fail
        String tok = s.generateAuthToken("TOK", null, System.currentTimeMillis() + 60_000);
        // An expiry one millisecond in the past makes this token stale before it is ever used.
        String expired = s.generateAuthToken("OLD", null, System.currentTimeMillis() - 1);
        SOAContext c = new SOAContextBuilder().processId("TOK").connectToSOA("127.0.0.1", port).get();
        String renewed = c.authenticateWithToken(tok).get(T);
        assertNotEquals(tok, renewed);
        // a second token login on the same connection gets the token it renewed in turn
        String first = renewed;
        renewed = c.authenticateWithToken(first).get(T);
        assertNotEquals(first, renewed);
        // The process-token session sees one user, root, the only user on this server at this
        // point.
        assertEquals(1, c.queryService(UserAuthService.class).get(T).getUsers().get(T).size());
        // a process token authenticates no user
        SOAContextImpl ci = (SOAContextImpl) c;
        String asRoot = renewed;
        // AuthUserBin is built by hand to ask for root's authentication with the renewed process
        // token.
        assertTrue(failure(Promise.compose(() -> new AuthUserBin(ci, ((IbusLink) ci.getLink()).getAdminBinId(), "root", asRoot.toCharArray(), false, true).exec())).contains("Invalid token"));
        // Disposing c closes its connection, so the later logins as TOK start on new connections.
        Dispose.dispose(c);
        SOAContext old = new SOAContextBuilder().processId("OLD").connectToSOA("127.0.0.1", port).get();
        toDispose.add(0, old);
        assertTrue(failure(old.authenticateWithToken(expired)).contains("Token expired"));
        SOAContext other = new SOAContextBuilder().processId("OTHER").connectToSOA("127.0.0.1", port).get();
        toDispose.add(0, other);
        // The renewed token is refused under another process id, so each token stays bound to the
        // process it was issued for.
        assertTrue(failure(other.authenticateWithToken(renewed)).contains("Invalid token"));
        // Reconnecting as TOK, the original token, already replaced, is refused, while the last
        // renewed one still logs in; t == tok holds only for the array's first element.
        for (String t : new String[] {tok, renewed}) {
            SOAContext again = new SOAContextBuilder().processId("TOK").connectToSOA("127.0.0.1", port).get();
            toDispose.add(0, again);
            if (t == tok) assertTrue(failure(again.authenticateWithToken(t)).contains("Invalid token"));
            else again.authenticateWithToken(t).get(T);
            Dispose.dispose(again);
        }

        // a password login gets a token that the client renews before it expires
        SOAContext admin = login("ADMIN", "root", "root-pw");
        List<Object> lost = new CopyOnWriteArrayList<>();
        // lost must stay empty while the client renews its token.
        admin.whenAuthenticationLost(() -> lost.add(""));
        List<Long> expiries = new ArrayList<>();
        // Rescans up to 100 times at 50 ms until three ADMIN tokens are seen; the
        // CopyOnWriteArrayList lets this loop iterate while the link's listener keeps adding.
        for (int i = 0; i < 100 && expiries.size() < 3; i++, Thread.sleep(50)) {
            expiries.clear();
            for (AuthToken t : issued) if (t.getProcessId().equals("ADMIN")) expiries.add(t.getExpiry());
        }
        // A later token has a later expiry than the first, so each renewal extends the session.
        assertTrue(expiries.toString(), expiries.size() >= 3 && expiries.get(2) > expiries.get(0));
        assertTrue(lost.isEmpty());

        // a subscription to one group sees its members, not the others
        UserAuthService uas = admin.queryService(UserAuthService.class).get(T);
        BlockingQueue<UserEvent> events = new ArrayBlockingQueue<>(100);
        // The subscription is made before desk exists, so the SNAPSHOT comes first and the group's
        // creation follows as its own event.
        uas.subscribeGroups(events::add, "desk").get(T);
        assertEquals(UserEvent.Type.SNAPSHOT, events.poll(10, TimeUnit.SECONDS).getType());
        uas.createGroup("desk").get(T);
        // out joins no group, so no user event is expected for out; the next event is ann's
        // INSERT.
        uas.createUser("out", "out-pw").get(T);
        uas.createUser("ann", "ann-pw", "desk").get(T);
        assertEquals("[desk (desk)]", String.valueOf(events.poll(10, TimeUnit.SECONDS).getGroups()));
        UserEvent e = events.poll(10, TimeUnit.SECONDS);
        assertEquals(UserEvent.Action.INSERT + "[User(3:ann)]", e.getAction() + "" + e.getUsers());

        // user properties, permission specs and AuthAPI through the client
        uas.setUserProperties("ann", Configs.create("email", "a@x", "phone", "1")).get(T);
        uas.addUserProperties("ann", Configs.create("room", "7")).get(T);
        uas.removeUserProperties("ann", Configs.create("phone", "1")).get(T);
        uas.removeUserProperties("out", Configs.create("phone", "1")).get(T);
        assertEquals("<config email=\"a@x\" room=\"7\"/>", uas.getUser("ann").get(T).getProperties().toString());
        uas.registerPermissionSpecs(new PermSpecImpl("trade", "Trading")).get(T);
        PermAPI api = PermAPI.get(admin);
        api.loadAllGroups().get(T);
        // Permission specs reach the cache asynchronously, so this waits up to 100 polls of 50 ms.
        for (int i = 0; i < 100 && api.getPermissionSpec("trade") == null; i++) Thread.sleep(50);
        assertEquals("Trading", api.getPermissionSpec("trade").getLabel());
        assertEquals("7", api.getUser("ann").getUser().getProperties().getString("room"));
        // AuthAPI checks passwords through the client and reports a wrong password like the
        // service does.
        AuthAPI auth = admin.getOrAddAPI(AuthAPI.class);
        assertEquals("ann", auth.checkPassword("ann", "ann-pw").get(T).getLogin());
        assertTrue(failure(auth.checkPassword("ann", "x")).contains("Invalid login or password"));

        // a supervisor's slaves follow updates, departures and deletions
        uas.addPermissions("desk", PermImpl.simple("monitored", null)).get(T);
        uas.createGroup("bosses").get(T);
        uas.addPermissions("bosses", PermImpl.transitive("supervise", "desk", null)).get(T);
        SuperUserManager supers = new SuperUserManager(admin, "monitored", "supervise");
        // The manager is awaited until ready before the listener is added, so the listener only
        // sees changes made from here on.
        supers.onReady().get(T);
        BlockingQueue<String> supervision = new ArrayBlockingQueue<>(100);
        // Each record is the active flag, the supervisor's login and the sorted slave logins, for
        // example 'trueboss[ann]'.
        supers.addListener((active, sup, slaves) -> supervision.add(active + sup.getLogin() + slaves.stream().map(UserPerms::getLogin).sorted().collect(Collectors.toList())));
        uas.createUser("boss", "boss-pw", "bosses").get(T);
        uas.addUserProperties("ann", Configs.create("floor", "2")).get(T);
        uas.removeGroupsFromUser("ann", "desk").get(T);
        uas.deleteUser("boss").get(T);
        // Expected in order: boss created with ann as slave, ann re-reported after her property
        // change, no slaves once ann leaves desk, then boss inactive after deletion.
        for (String expected : new String[] {"trueboss[ann]", "trueboss[ann]", "trueboss[]", "falseboss[]"}) {
            assertEquals(expected, supervision.poll(10, TimeUnit.SECONDS));
        }
        // a supervisor who loses the permission no longer follows the slaves
        uas.createUser("chief", "chief-pw", "bosses").get(T);
        uas.removeGroupsFromUser("chief", "bosses").get(T);
        uas.addGroupsToUser("ann", "desk").get(T);
        uas.createUser("head", "head-pw", "bosses").get(T);
        // chief starts without slaves because ann had left desk, and is reported a second time
        // still without slaves; once ann rejoins desk, head, created afterwards, is the one who
        // follows her.
        for (String expected : new String[] {"truechief[]", "truechief[]", "truehead[ann]"}) {
            assertEquals(expected, supervision.poll(10, TimeUnit.SECONDS));
        }
    }
}
