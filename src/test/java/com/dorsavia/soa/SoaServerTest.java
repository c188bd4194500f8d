/*
 * Exercises a SOA server on a free loopback port with clients connected through SOAContextBuilder.
 * It covers finders guarded by permission and group restrictions, and containers that leave, are
 * replaced or are kicked while a client proxy keeps working. It also covers kill requests that
 * only the server may send, the class check on JSON requests, and listener cleanup of client
 * resources. Each test adds the server to toDispose first and puts later contexts at the front, so
 * tearDown disposes the server last.
 */
package com.dorsavia.soa;

import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.ibus.IBusClient;
import com.dorsavia.ibus.RemoteException;
import com.dorsavia.soa.auth.user.UserAuthService;
import com.dorsavia.soa.auth.user.impl.GroupRestriction;
import com.dorsavia.soa.auth.user.impl.PermImpl;
import com.dorsavia.soa.auth.user.impl.PermRestriction;
import com.dorsavia.soa.impl.DefaultHostInfo;
import com.dorsavia.soa.impl.KillResponseImpl;
import com.dorsavia.soa.impl.SOAContextBuilder;
import com.dorsavia.soa.impl.SOAContextImpl;
import com.dorsavia.soa.impl.ibus.link.IbusLink;
import com.dorsavia.soa.impl.ibus.link.req.IsResetPasswordActive;
import com.dorsavia.soa.impl.ibus.srv.SOABus;
import com.dorsavia.soa.impl.ibus.srv.ServerContextFactory;
import com.dorsavia.soa.impl.ibus.srv.ServerIbusLink;
import com.dorsavia.soa.impl.ibus.util.AbstractClientResource;
import com.dorsavia.soa.impl.ibus.util.AbstractConnectionData;
import com.dorsavia.soa.impl.ibus.util.JsonRequest;
import com.dorsavia.soa.impl.ibus.util.JsonUtils;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;
import com.dorsavia.soa.resfind.ResourceEvent;
import com.dorsavia.soa.rv.Rendezvous;
import com.dorsavia.soa.rv.RendezvousAPI;
import com.dorsavia.soa.resfind.ResourceFinder;
import com.dorsavia.soa.resfind.ResourceInfo;
import com.dorsavia.soa.resfind.impl.ResourceFinderImpl;
import com.dorsavia.soa.resfind.impl.ResourceInfoImpl;
import com.dorsavia.util.Dispose;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

/**
 * A SOA server on loopback with clients: services registered on the server reached by clients,
 * the resource finder, and access restrictions checked against the users' permissions and groups.
 */
public class SoaServerTest {
    /**
     * Wait bound for promise gets. It is also the deadline of the access-loss loop, measured in
     * milliseconds against currentTimeMillis.
     */
    static final long T = 20_000;
    final List<Object> toDispose = new ArrayList<>();

    /**
     * Binds port 0 so the system picks a free port, then closes the socket and returns that number
     * for the caller to bind.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Connects a client context with the given process id to the loopback server. It goes at the
     * front of toDispose, so it is disposed before anything added earlier.
     */
    SOAContext client(String processId, int port) {
        SOAContext c = new SOAContextBuilder().processId(processId).connectToSOA("127.0.0.1", port).get();
        toDispose.add(0, c);
        return c;
    }

    @After
    public void tearDown() {
        // Disposes in list order: clients and containers first, the server last.
        Dispose.dispose(toDispose.toArray());
    }

    @Test
    public void servicesResourceFinderAndRestrictions() throws Exception {
        int port = freePort();
        SOAContext srv = ServerContextFactory.createLocalTestServer(port, "SRV");
        toDispose.add(srv);
        // bob's group ops holds rf.use; eve gets no group at all.
        UserAuthService uas = srv.queryService(UserAuthService.class).get(T);
        uas.createGroup("ops").get(T);
        uas.addPermissions("ops", "rf.use").get(T);
        uas.createUser("bob", "bob-pw", "ops").get(T);
        uas.createUser("eve", "eve-pw").get(T);

        // The unnamed finder needs the rf.use permission. byGroup needs membership in admins, a
        // group none of these users is in.
        ResourceFinderImpl rf = new ResourceFinderImpl(srv, null);
        rf.addAccessRestriction(new PermRestriction(new PermImpl("rf.use")));
        srv.registerService(rf).get(T);
        ResourceFinderImpl rf2 = new ResourceFinderImpl(srv, "byGroup");
        rf2.addAccessRestriction(new GroupRestriction("admins"));
        srv.registerService(rf2).get(T);

        SOAContext bob = client("BOB", port);
        assertEquals("bob", bob.authenticateWithPassword("bob", "bob-pw".toCharArray()).get(T).getLogin());
        ResourceFinder finder = ResourceFinder.get(bob).get(T);
        BlockingQueue<ResourceEvent> events = new ArrayBlockingQueue<>(10);
        // Subscribing before registering lets the queue receive the registration event.
        finder.subscribe(events::add, "db", "table").get(T);
        ResourceInfo info = new ResourceInfoImpl("db", "db1", "table", "users", Collections.singletonMap("rows", "3"));
        finder.register(info).get(T);
        ResourceInfo found = finder.locate("db", "table").get(T);
        assertEquals("users", found.getResourceId());
        assertEquals("3", found.getMetaData("rows"));
        ResourceEvent e = events.poll(10, TimeUnit.SECONDS);
        while (e != null && e.getType() == ListEvent.Type.SNAPSHOT && e.elements().isEmpty()) e = events.poll(10, TimeUnit.SECONDS);
        assertNotNull(e);
        assertEquals("users", e.elements().iterator().next().getResourceId());
        // the other client sees what bob registered
        SOAContext other = client("OTHER", port);
        // A second context logs in as bob too and finds the resource through its own finder proxy.
        other.authenticateWithPassword("bob", "bob-pw".toCharArray()).get(T);
        assertEquals("db1", ResourceFinder.get(other).get(T).locate("db", "table").get(T).getServiceId());

        // eve has neither the permission nor the group; bob lacks the group
        SOAContext eve = client("EVE", port);
        eve.authenticateWithPassword("eve", "eve-pw".toCharArray()).get(T);
        // A null name queries the unnamed finder.
        assertDenied(eve, null);
        assertDenied(eve, "byGroup");
        assertDenied(bob, "byGroup");
    }

    @Test
    public void containerServiceStateAndRendezvous() throws Exception {
        int port = freePort();
        SOAContext srv = ServerContextFactory.createLocalTestServer(port, "SRV");
        toDispose.add(srv);
        // A container context with its own port and host info, so the services it registers are
        // served from process A.
        SOAContext a = new SOAContextBuilder().processId("A").setPort(freePort())
                .setContainer(new DefaultHostInfo("test_localhostId", "test_localhost", "default", "127.0.0.1"))
                .connectToSOA("127.0.0.1", port).get();
        toDispose.add(0, a);
        RendezvousAPI rv = RendezvousAPI.get(a);
        // While the loader reservation is held, waitForUsers stays pending; releasing the token
        // must complete it.
        Rendezvous<UserAuthService> token = rv.reserve(UserAuthService.class, "loader");
        Promise<Object> users = rv.waitForUsers(UserAuthService.class);
        assertTrue(users.isPending());
        token.release();
        users.get(T);

        a.registerService(new ResourceFinderImpl(a, "fromA")).get(T);
        SOAContext b = client("B", port);
        // b reaches A's finder through the server, and the service manager reports READY with A as
        // the providing process.
        ResourceFinder rf = b.queryService(ResourceFinder.class, "fromA").get(T);
        rf.register(new ResourceInfoImpl("s", "i", "r", "x", null)).get(T);
        assertEquals("x", rf.locate("s", "r").get(T).getResourceId());
        assertEquals(ServiceStatus.READY, rf.getServiceManager().getStatus());
        assertEquals("A", rf.getServiceManager().getProcessInfo().getProcessId());
        // the providing container goes away: the client's view of the service leaves READY
        toDispose.remove(a);
        Dispose.dispose(a);
        // Polls up to 10 s for the status to leave READY.
        for (int i = 0; i < 100 && rf.getServiceManager().getStatus() == ServiceStatus.READY; i++) Thread.sleep(100);
        assertNotEquals(ServiceStatus.READY, rf.getServiceManager().getStatus());
        // another container takes the service over: the same client proxy reaches it, and the
        // resources the client registered are published again to the new provider
        SOAContext a2 = new SOAContextBuilder().processId("A2").setPort(freePort())
                .setContainer(new DefaultHostInfo("test_localhostId", "test_localhost", "default", "127.0.0.1"))
                .connectToSOA("127.0.0.1", port).get();
        toDispose.add(0, a2);
        srv.queryService(UserAuthService.class).get(T).createUser("cont", "cont-pw").get(T);
        a2.authenticateWithPassword("cont", "cont-pw".toCharArray()).get(T);
        a2.registerService(new ResourceFinderImpl(a2, "fromA")).get(T);
        // The proxy obtained while A provided the service is reused. It must return to READY with
        // A2 as provider, and locate must still find x, which only the client registered.
        for (int i = 0; i < 100 && rf.getServiceManager().getStatus() != ServiceStatus.READY; i++) Thread.sleep(100);
        assertEquals("A2", rf.getServiceManager().getProcessInfo().getProcessId());
        assertEquals("x", rf.locate("s", "r").get(T).getResourceId());
        // the server drops the container's connection: the container logs in again and publishes
        // its service again, which the client's proxy reaches once more
        SOABus bus = ((ServerIbusLink) ((SOAContextImpl) srv).getLink()).getSoaBus();
        bus.getServer().kick(bus.getSession("A2").getBusID());
        // First waits up to 10 s for the kick to show as a status change, then up to 20 s for
        // READY again, since the container has to log in and publish again.
        for (int i = 0; i < 100 && rf.getServiceManager().getStatus() == ServiceStatus.READY; i++) Thread.sleep(100);
        for (int i = 0; i < 200 && rf.getServiceManager().getStatus() != ServiceStatus.READY; i++) Thread.sleep(100);
        assertEquals("x", rf.locate("s", "r").get(T).getResourceId());
    }

    @Test
    public void accessFollowsPermissionAndGroupChanges() throws Exception {
        int port = freePort();
        SOAContext srv = ServerContextFactory.createLocalTestServer(port, "SRV");
        toDispose.add(srv);
        UserAuthService uas = srv.queryService(UserAuthService.class).get(T);
        uas.createGroup("ops").get(T);
        uas.createGroup("admins").get(T);
        uas.addPermissions("ops", "rf.use", "rf.read").get(T);
        uas.createUser("bob", "bob-pw", "ops").get(T);
        uas.createUser("ada", "ada-pw", "admins").get(T);
        // all needs both rf.use and rf.read; byGroup needs admins or other; any needs x or
        // rf.read.
        ResourceFinderImpl all = new ResourceFinderImpl(srv, null), byGroup = new ResourceFinderImpl(srv, "byGroup"), any = new ResourceFinderImpl(srv, "any");
        all.addAccessRestriction(PermRestriction.allOf(new PermImpl("rf.use"), new PermImpl("rf.read")));
        byGroup.addAccessRestriction(new GroupRestriction("admins", "other"));
        any.addAccessRestriction(PermRestriction.anyOf(new PermImpl("x"), new PermImpl("rf.read")));
        for (ResourceFinderImpl rf : new ResourceFinderImpl[] {all, byGroup, any}) srv.registerService(rf).get(T);

        // ada, in one of the groups, reaches the group-restricted service; locate lists all three
        SOAContext ada = client("ADA", port);
        ada.authenticateWithPassword("ada", "ada-pw".toCharArray()).get(T);
        BlockingQueue<ServiceLocationEvent> located = new ArrayBlockingQueue<>(10);
        // locate reports every ResourceFinder instance. Events are collected until three arrive,
        // then sorted, and the unnamed one prints as null.
        ada.locate(ResourceFinder.class, located::add);
        ResourceFinder rf = ada.queryService(ResourceFinder.class, "byGroup").get(T);
        rf.register(new ResourceInfoImpl("s", "i", "r", "x", null)).get(T);
        // ada is only in admins, which holds no permissions, so both permission-guarded finders
        // refuse her.
        assertDenied(ada, null);
        assertDenied(ada, "any");
        List<String> names = new ArrayList<>();
        for (ServiceLocationEvent l; names.size() < 3 && (l = located.poll(10, TimeUnit.SECONDS)) != null; ) names.add(l.getInstanceName() + l.isAlive());
        Collections.sort(names);
        assertEquals("[anytrue, byGrouptrue, nulltrue]", names.toString());

        // bob holds all permissions of one service and one of the other's
        SOAContext bob = client("BOB", port);
        bob.authenticateWithPassword("bob", "bob-pw".toCharArray()).get(T);
        // bob's group ops holds both rf.use and rf.read, so the unnamed finder accepts him.
        ResourceFinder f = bob.queryService(ResourceFinder.class).get(T);
        f.register(new ResourceInfoImpl("s", "i", "r", "y", null)).get(T);
        // a permission taken away: the server deprives bob of the service he holds
        uas.removePermissions("ops", new PermImpl("rf.use")).get(T);
        long t0 = System.currentTimeMillis();
        for (String err = ""; !err.contains("ccess"); ) {
            assertFalse(err, err.contains("imeout") || System.currentTimeMillis() > t0 + T);
            try {
                // longer than the 5 s reconnect of a service proxy whose connection the deprivation cut
                bob.queryService(ResourceFinder.class).get(T).locate("s", "r").get(T);
                Thread.sleep(100);
            } catch (Exception e) {
                err = e.toString();
            }
        }
        // any still accepts bob through rf.read alone.
        bob.queryService(ResourceFinder.class, "any").get(T).register(new ResourceInfoImpl("s", "i", "r", "z", null)).get(T);
        // a group given: access follows
        uas.addGroupsToUser("bob", "admins").get(T);
        // Adding admins to bob opens byGroup, where ada registered x earlier.
        assertEquals("x", bob.queryService(ResourceFinder.class, "byGroup").get(T).locate("s", "r").get(T).getResourceId());
    }

    /** A client's kill, deprive-access and invalidate requests are refused; the server's kill is carried out. */
    @Test
    public void clientIsKilledByTheServerOnly() throws Exception {
        int port = freePort();
        SOAContext srv = ServerContextFactory.createLocalTestServer(port, "SRV");
        toDispose.add(srv);
        SOAContext desk = client("DESK", port), other = client("OTHER", port);
        // Receives the forced flag of each kill that reaches desk's hook.
        BlockingQueue<Boolean> killed = new ArrayBlockingQueue<>(2);
        desk.registerKillHook(k -> {
            killed.add(k.isForced());
            return Promise.of(KillResponseImpl::new);
        });
        IBusClient deskBus = ((IbusLink) ((SOAContextImpl) desk).getLink()).getBus();
        // Each request is sent raw over the bus from the other client to desk's bus id. Each must
        // be refused with a RemoteException saying it must originate from the server.
        for (String req : new String[] {"<KillClient/>", "<DepriveAccess/>", "<InvalidateClient/>"}) {
            try {
                ((IbusLink) ((SOAContextImpl) other).getLink()).getBus().sendRequest(deskBus.getId(), req.getBytes("UTF-8"));
                fail(req + " from another client");
            } catch (RemoteException e) {
                assertTrue(e.getMessage(), e.getMessage().contains("originate from server"));
            }
        }
        // None of the refused requests reached the hook.
        assertNull(killed.poll());
        ((ServerIbusLink) ((SOAContextImpl) srv).getLink()).killClient("DESK");
        assertTrue(killed.poll(10, TimeUnit.SECONDS));
    }

    /** JSON requests read back as the classes they are sent as, and as no other. */
    @Test
    public void jsonRequestsReadTheirClasses() throws Exception {
        Map<String, String> map = new HashMap<>(Collections.singletonMap("processId", "p1"));
        // A map, a string and null each come back equal after a write and a read.
        for (Object req : new Object[] {map, "env", null})
            assertEquals(req, read(JsonUtils.MAPPER.writeValueAsString(new JsonRequest<>("u", req))).request);
        // A request class the reader accepts reads back as that class, with its field intact.
        Object active = read(JsonUtils.MAPPER.writeValueAsString(new JsonRequest<>("u", new IsResetPasswordActive("msg")))).request;
        assertEquals("msg", ((IsResetPasswordActive) active).msg);
        try {
            // A class named inside the JSON is refused when the reader does not accept it, and the
            // error names the refused class.
            read("{\"url\":\"u\",\"request\":{\"@class\":\"java.util.TreeMap\",\"processId\":\"p1\"}}");
            fail("read as a TreeMap");
        } catch (com.fasterxml.jackson.databind.JsonMappingException e) {
            assertTrue(e.toString(), e.getMessage().contains("java.util.TreeMap"));
        }
    }

    static JsonRequest<?> read(String json) throws Exception {
        return JsonUtils.MAPPER.readerFor(JsonRequest.class).readValue(json);
    }

    /** A destroyed client resource stops listening to its service's status. */
    @Test
    public void destroyedResourceLeavesItsService() {
        List<Object> listeners = new ArrayList<>();
        // A dynamic proxy stands in for the service manager. It records the arguments of
        // addListener and removeListener and returns null for any other method.
        ServiceManager<?> sm = (ServiceManager<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServiceManager.class},
                (p, m, a) -> m.getName().equals("addListener") ? listeners.add(a[0]) : m.getName().equals("removeListener") ? listeners.remove(a[0]) : null);
        // The client service proxy answers only getServiceManager.
        IbusClientService<?> svc = (IbusClientService<?>) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IbusClientService.class},
                (p, m, a) -> m.getName().equals("getServiceManager") ? sm : null);
        // A resource whose create and cancel steps do nothing, so only its listener registration
        // is observed.
        AbstractClientResource<AbstractConnectionData> res = new AbstractClientResource<AbstractConnectionData>() {
            @Override protected int doCreateResource(AbstractConnectionData cnx) { return -1; }
            @Override protected void doCancel(AbstractConnectionData cnx, int resourceId) {}
        };
        // Automatic creation adds one status listener, and setDestroyed must remove it.
        res.createAutomatically(svc);
        assertEquals(1, listeners.size());
        res.setDestroyed();
        assertEquals(Collections.emptyList(), listeners);
    }

    /**
     * Expects the query for the named finder to fail with an error that mentions access. fail
     * throws an AssertionError, which the Exception catch does not take, so a granted query fails
     * the test.
     */
    static void assertDenied(SOAContext c, String name) {
        try {
            c.queryService(ResourceFinder.class, name).get(5000);
            fail("access granted");
        } catch (Exception e) {
            assertTrue(String.valueOf(e), String.valueOf(e).contains("ccess"));
        }
    }
}
