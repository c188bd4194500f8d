package com.dorsavia.netutils.tcp.mplex;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.net.SocketAdapter;
import com.dorsavia.net.SocketConfigurator;
import com.dorsavia.netutils.tcp.AbstractAcceptor;
import com.dorsavia.netutils.tcp.SocketAcceptor;
import com.dorsavia.util.Check;
import com.dorsavia.util.SingleShotLagDetector;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Utility class to share a single TCP listen socket among multiple "services".
 *
 * A TCP client can then use the "direct" connection mode to connect to the server using the normal
 * host:port syntax. When using PortMultiplexer, the TCP client can specify a "raw TCP" connection
 * to host:port. The PortMultiplexer allows multiple services on the same port to coexist.
 *
 * PortMultiplexer sends back a proposal of several possible services. Each service is considered as
 * equal. When the client is connected, one of listed services can be contacted directly.
 *
 * PortMultiplexer can also be created above an existing ServerSocket, to prevent two applications
 * from listening on the same port. In that case, onAccept() must be called on the PortMultiplexer
 * each time a connection is received on the underlying server socket.
 *
 * Magic number: 2011339 (0x1eb0cb)
 */
public class PortMultiplexer extends AbstractAcceptor
{
    private static final Log log = Logging.get(PortMultiplexer.class);

    /**
     * Magic number exchanged at the start of the service negotiation, first by the client and
     * then by the server before the service list.
     */
    public static final int MAGIC = 2011339;

    /**
     * Passed to TCPConnector by initiate(). The deprecated constructor uses the current context.
     */
    private final AppContext ctx;

    /** Enables the legacy protocol. */
    private boolean legacyMode;

    /** List of registered services. */
    private final Hashtable<String, TCPService> services = new Hashtable<String, TCPService>();

    /** The default service. */
    private TCPService defaultService;

    /** The socket configurator. */
    private SocketConfigurator configurator;

    /**
     * These are read each time a connection is accepted. Later changes through
     * configureLagDetector() or setKillLaggyClients() affect only new connections.
     */
    private long lagTimeout = 5000;
    private boolean lagPrintAllStacks = false;
    private String lagAdditionalMessage = "";
    private boolean killLaggyClients = true;

    /** Magic number sent by i-bus clients that do not know about the port multiplexer. */
    private static final int I_BUS_MAGIC = 2011338;

    /** Magic number sent by hsbus clients that do not know about the port multiplexer. */
    private static final int HS_BUS_MAGIC = 20170706;

    /**
     * Builds a PortMultiplexer using the current context. The listening thread is not started.
     *
     * @param name name of this PortMultiplexer (used for logging, debugging, and creating the
     *            service name)
     * @param addr address on which to listen (can be wildcard)
     * @param port listen port
     */
    @Deprecated
    public PortMultiplexer(String name, InetAddress addr, int port) throws IOException
    {
        this(AppContextUtils.getCurrentContext(true), name, addr, port);
    }

    /**
     * Same as above, but uses the provided context to create the connectors used by initiate().
     *
     * @param ctx connector context on which to dispatch initiate() calls
     * @param name the name of this PortMultiplexer (used for debugging)
     * @param addr address on which to listen (can be wildcard)
     * @param port port on which to listen
     */
    public PortMultiplexer(AppContext ctx, String name, InetAddress addr, int port) throws IOException
    {
        // The thread is not started here. Call startThread() after services and configuration are
        // in place.
        super(name, addr, port, false);
        this.ctx = ctx;
    }

    /** Changes the Legacy protocol mode. */
    public void setLegacyMode(boolean legacyMode)
    {
        this.legacyMode = legacyMode;
    }

    /** Adds a service to this PM. */
    public void addService(String name, boolean isDefault, SocketAcceptor listener)
    {
        // Names must be unique and only one default is allowed. Breaking either rule throws
        // IllegalArgumentException.
        addService(new TCPService(Check.notNull(name), isDefault, Check.notNull(listener)));
    }

    /** Removes a service from this PM. */
    public void removeService(String name)
    {
        // Removing an unknown name is a no-op.
        TCPService service = services.remove(name);
        if (service != null && service == defaultService)
            defaultService = null;
        if (service != null)
            log.debug("Removed service " + name);
    }

    private void addService(TCPService s)
    {
        if (services.containsKey(s.getName()))
            throw new IllegalArgumentException("Already have service " + s.getName());
        if (s.isDefault())
        {
            if (defaultService != null)
                throw new IllegalArgumentException("Already have a default service ");
            // The default is also registered under its name, so negotiating clients can select it
            // too.
            defaultService = s;
        }
        // Logs port 0 if the socket is not yet bound and no fixed port was given.
        log.debug("Adding TCP service [%s] on port %d", s.getName(), getLocalPort());
        services.put(s.getName(), s);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onAccept(Socket s) throws Exception
    {
        // One thread per connection keeps a slow handshake from blocking the accept loop. Failures
        // are only logged and never stop listening.
        new Thread(() -> {
            try
            {
                onAccept0(s);
            }
            catch (Exception e)
            {
                log.error(e);
            }
        }, "PortMultiplexer-" + s.getRemoteSocketAddress()).start();
    }

    private void onAccept0(Socket s)
    {
        // The timer covers configuration, the handshake and the chosen service's onAccept(). A
        // listener blocking past lagTimeout loses its socket when killLaggyClients is set.
        SingleShotLagDetector lagDetector = newLagDetector(s);
        try
        {
            lagDetector.armTimer();
            if (this.configurator != null)
                this.configurator.configure(s);

            if (legacyMode)
                onAcceptLegacy(s);
            else
                onAcceptNormal(s);
        }
        catch (EOFException e)
        {
            // The peer ended the stream: close the socket quietly
            Close.close(s);
        }
        catch (Throwable t)
        {
            // Any other failure closes the socket. This includes a missing default service in
            // legacy mode.
            Close.close(s);
            log.error(t, t);
        }
        finally
        {
            lagDetector.disarmTimer();
        }
    }

    private SingleShotLagDetector newLagDetector(Socket s)
    {
        SingleShotLagDetector lagDetector = new SingleShotLagDetector(lagTimeout, lagPrintAllStacks, getName() + ": still waiting for handshake in client " + s.toString())
        {
            @Override
            protected void onLag(Thread thread)
            {
                super.onLag(thread);
                // Closing the socket makes the blocked read throw, which frees the handshake
                // thread.
                if (PortMultiplexer.this.killLaggyClients)
                    Close.close(s);
            }
        };
        if (lagAdditionalMessage != null)
            lagDetector.setAdditionalMessage(lagAdditionalMessage);
        return lagDetector;
    }

    /**
     * Calls legacy onAccept (either normal without MAGIC or manual)
     */
    private void onAcceptLegacy(Socket s) throws Exception
    {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        // The 1024-byte mark is far more than the 4 bytes of magic read before reset().
        BufferedInputStream in = new BufferedInputStream(s.getInputStream(), 8192);
        in.mark(1024);
        DataInputStream din = new DataInputStream(in);
        int magic = din.readInt();
        if (magic != MAGIC)
        {
            // No service negotiation: rewind the stream and hand the socket
            // to the default service
            in.reset();
            // The buffered stream is passed, not the raw one, because the buffer holds the bytes
            // already read ahead, including the rewound magic.
            defaultService.onAccept(s, in, s.getOutputStream());
        }
        else
        {
            // Handshake order: the client sends MAGIC, and the server answers MAGIC, the service
            // count and each name in UTF. The client then replies with one name.
            negotiateService(s, out, din);
        }
    }

    private static String resolveMagicNumber(int magic)
    {
        if (magic == I_BUS_MAGIC)
            return "i-bus";
        else if (magic == HS_BUS_MAGIC)
            return "hsbus";
        return null;
    }

    /**
     * Checks MAGIC number and behaves accordingly.
     */
    private void onAcceptNormal(Socket s) throws Exception
    {
        DataOutputStream out = new DataOutputStream(s.getOutputStream());
        DataInputStream in = new DataInputStream(s.getInputStream());

        // Needs 4 bytes. A client that closes earlier raises EOFException, which onAccept0
        // ignores.
        int magic = in.readInt();

        // Without MAGIC no service can be chosen, so the socket is closed even for recognised
        // protocols.
        if (magic != MAGIC)
        {
            String proto = resolveMagicNumber(magic);
            if (proto != null)
            {
                // Known protocol whose client did not ask for a service: warn and close
                log.warn("Received connection from %s client on %s. The client is not aware that the server uses a port multiplexer and did not provide any service ID.", proto, s.getRemoteSocketAddress());
            }
            else
            {
                log.warn("Received connection from unknown client %s. Magic number = 0x%x/%d", s.getRemoteSocketAddress(), magic, magic);
            }
            s.close();
            return;
        }

        negotiateService(s, out, in);
    }

    /**
     * Negociates a service with the client.
     */
    private void negotiateService(Socket s, OutputStream out, InputStream in) throws Exception
    {
        DataOutputStream dout = new DataOutputStream(out);
        dout.writeInt(MAGIC);
        // Snapshot of the Hashtable so concurrent add or remove cannot disturb the loop. Name
        // order is not defined.
        TCPService[] svc = services.values().toArray(new TCPService[0]);
        dout.writeInt(svc.length);
        for (TCPService service : svc)
            dout.writeUTF(service.getName());
        dout.flush();

        DataInputStream din = new DataInputStream(in);
        // The reply must match a registered name exactly, including token-bearing listen-service
        // names.
        String serviceId = din.readUTF();

        if (serviceId != null)
        {
            TCPService service = services.get(serviceId);

            // The exception makes onAccept0 close the socket and log the error.
            if (service == null)
                throw new RuntimeException("Received invalid service: " + serviceId);

            service.onAccept(s, in, out);
        }
        else
        {
            s.close();
        }
    }

    /** Changes the socket configurator. */
    public void setConfigurator(SocketConfigurator configurator)
    {
        this.configurator = configurator;
    }

    /**
     * Configures the lag detector.
     */
    public void configureLagDetector(long timeout, boolean allStacks, String additionalMessage)
    {
        this.lagTimeout = timeout;
        this.lagPrintAllStacks = allStacks;
        this.lagAdditionalMessage = additionalMessage;
    }

    /** Changes the "disconnect laggy clients" flag. */
    public void setKillLaggyClients(boolean killLaggyClients)
    {
        this.killLaggyClients = killLaggyClients;
    }

    /**
     * Tries to connect to the distant host on the provided port and use the provided service for
     * initialization.
     *
     * @param host name of the target host
     * @param port TCP port of the target host (the port opened by the distant
     *            PiBUS/PortMultiplexer/WorksLinkServer...)
     * @param remoteListenService fully qualified name of the service on which the originating host
     *            is listening
     * @param service the service name for the initial connection phase
     */
    public void initiate(String host, int port, String remoteListenService, String service) throws Exception
    {
        // Connects out asking the remote side for remoteListenService. The socket is then handed
        // to the local service as if it had been accepted.
        TCPConnector con = new TCPConnector(ctx, remoteListenService, false);
        SocketAdapter socket = (SocketAdapter) con.connect(host, port);
        // Looked up only after connecting. An unknown name throws IllegalArgumentException.
        TCPService tcpService = services.get(service);
        if (tcpService != null)
            tcpService.onAccept(socket.getSocket(), socket.getInputStream(), socket.getOutputStream());
        else
        {
            Close.close(socket.getSocket());
            throw new IllegalArgumentException("Unknown service: " + service);
        }
    }

    /**
     * Checks whether this PortMultiplexer has a service with the provided name.
     *
     * @param service the name of the service
     * @return true if this PortMultiplexer has the provided service, false otherwise
     */
    public boolean hasService(String service)
    {
        return services.containsKey(service);
    }
}
