package com.dorsavia.netutils.tcp.mplex;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.appctx.AppContext;

import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class waits for an incoming connection coming from a specific PiBUS process.
 *
 * This allows direct-connection mode between client and server processes, when for example the user
 * did not specify an address upon connection.
 *
 * This service is normally only constructed by the initiating process (called "client" in this
 * class and sub-classes), which passes itself to the Connector for answering the initiate query
 * coming from the server.
 *
 */
public class AcceptorService
{
    private static final Log log = Logging.get(AcceptorService.class);

    private final PortMultiplexer pm;
    private final Helper helper;

    public AcceptorService(PortMultiplexer pm, Helper helper)
    {
        this.pm = pm;
        this.helper = helper;
    }

    /**
     * Accepts an incoming connection from a specific peer.
     */
    Socket accept(String host, int port, String service, Properties info) throws Exception
    {
        // The token makes each listen-service name unique. Concurrent accepts for one service
        // therefore get distinct names.
        String token = helper.generateToken(service);
        AtomicReference<Socket> socket = new AtomicReference<Socket>();
        CountDownLatch latch = new CountDownLatch(1);
        String listenService = createListenService(host, port, service, token);
        // Registered before the initiate request goes out, so a fast peer finds the service
        // already present.
        pm.addService(listenService, false, (s1, in, out) -> {
            socket.set(s1);
            latch.countDown();
        });

        try
        {
            // Process IDs come from "serverProcessId" and "clientProcessId" in info and may be
            // null. The client port is the local multiplexer's port.
            Initiate query = new InitiateImpl(info.getProperty("serverProcessId"), host, service,
                            info.getProperty("clientProcessId"), getClientHost(info), pm.getLocalPort(), listenService);

            try
            {
                helper.triggerInitiate(query);
            }
            catch (Exception e)
            {
                throw ExceptionUtils.asRuntime(e);
            }

            try
            {
                // A timeout of zero or less does not wait at all. The call then fails at once
                // unless the connection already arrived.
                long timeout = helper.getConnectTimeoutMillis(service);
                if (!latch.await(timeout, TimeUnit.MILLISECONDS))
                    throw new SocketTimeoutException("Did not receive connection before timeout: " + timeout + "ms");
                else
                {
                    log.info("Accepted connection for " + query);
                    Socket s = socket.get();
                    // A null socket handed to the listener is reported as a connection failure.
                    if (s != null)
                        return s;
                    else
                        throw new ConnectException("Connection failed");
                }
            }
            catch (InterruptedException e)
            {
                // Interruption is reported as an I/O error, alongside the other connection
                // failures.
                throw new InterruptedIOException();
            }
        }
        finally
        {
            // Runs on success, timeout and failure alike, so the one-shot service never stays
            // registered.
            pm.removeService(listenService);
        }
    }

    /**
     * Falls back to this machine's canonical host name when "clientHost" is absent. That lookup
     * can throw UnknownHostException.
     */
    private String getClientHost(Properties info) throws UnknownHostException
    {
        String clientHost = info.getProperty("clientHost");
        if (clientHost == null)
            clientHost = InetAddress.getLocalHost().getCanonicalHostName();
        return clientHost;
    }

    /**
     * PortMultiplexer looks services up by exact name, so the peer must use this string unchanged.
     */
    public static String createListenService(String hostId, int port, String service, String token)
    {
        return "ACCEPT://" + hostId + ":" + port + "/" + service + "?token=" + token;
    }

    public boolean isHostReachable(Properties info)
    {
        return helper.isHostReachable(info);
    }

    public interface Helper
    {
        /**
         * Generates a token that can be used to ensure the accepted connection has
         * been initiated from the expected peer.
         */
        String generateToken(String service) throws Exception;
        /**
         * This is called when the "client" is about to connect to the named "server" only known by
         * "service" name.
         *
         * The implementation is responsible for sending a message to the "server" port
         * multiplexer to notify it that it should open a connection to the "client" at host
         * "hostId" on port "port", using the fully qualified "listenService" name to do so.
         */
        void triggerInitiate(Initiate query) throws Exception;

        /**
         * Returns the authorized time during which the client waits for connection.
         *
         * This may depend on the target service being a local or distant host.
         */
        long getConnectTimeoutMillis(String service);

        /**
         * Implementations that do not override this report every host as unreachable.
         */
        default boolean isHostReachable(Properties info)
        {
            return false;
        }
    }

    /**
     * Carries what the server needs to connect back to the client's multiplexer and pick the right
     * listen service.
     */
    public interface Initiate
    {
        /**
         * PTY set at connector creation by the server. Optional. Allows to track the server process
         * in the client logs.
         */
        public static final String PTY_SERVER_PROCESS_ID = "serverProcessId";

        /**
         * PTY set at connector creation by the server. Optional. Allows to track the server process
         * in the client logs.
         */
        public static final String PTY_SERVER_HOST_ID = "serverHostId";

        /**
         * PTY set at connector creation by the client. Mandatory. Allow the server to find the
         * client process again while accepting.
         */
        public static final String PTY_CLIENT_PROCESS_ID = "clientProcessId";

        /**
         * PTY set at connector creation by the client. Optional. Defaults to the local host address
         * in DNS format. Allows to specify the host where the server will receive the connection.
         * This is useful when the host used by the multicast client to announce itself is not the
         * same as the one on which the server will receive the connection (e.g. localhost).
         */
        public static final String PTY_CLIENT_HOST = "clientHost";

        String getServerHost();

        String getServerProcessId();

        /** Returns the name of the service which we need to contact. */
        String getRemoteService();

        /** Returns the name of the process who initiated the connection. */
        String getClientProcessId();

        /** Returns the client host */
        String getClientHost();

        /** Returns the client port */
        int getClientPort();

        /** Returns the service name on which the client is listening */
        String getClientListenService();
    }

    /**
     * Returns the registered instance of this service on the provided AppContext.
     *
     * @return null if no instance is registered for the provided AppContext.
     */
    public static AcceptorService get(AppContext ctx)
    {
        // A null context gives null instead of throwing.
        return ctx == null ? null : ctx.getService(AcceptorService.class, false);
    }

    /**
     * Immutable value handed to the helper. Its toString() appears in the "Accepted connection"
     * log line.
     */
    private static class InitiateImpl implements Initiate
    {
        private final String serverProcessId;
        private final String serverHost;
        private final String service;
        private final String clientProcessId;
        private final String clientHost;
        private final int clientPort;
        private final String listenService;

        public InitiateImpl(String serverProcessId, String serverHost, String service,
                        String clientProcessId, String clientHost, int clientPort, String listenService)
        {
            this.serverProcessId = serverProcessId;
            this.serverHost = serverHost;
            this.service = service;
            this.clientProcessId = clientProcessId;
            this.clientHost = clientHost;
            this.clientPort = clientPort;
            this.listenService = listenService;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getServerHost()
        {
            return serverHost;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getServerProcessId()
        {
            return serverProcessId;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getRemoteService()
        {
            return service;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getClientProcessId()
        {
            return clientProcessId;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getClientHost()
        {
            return clientHost;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getClientPort()
        {
            return clientPort;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getClientListenService()
        {
            return listenService;
        }

        @Override
        public String toString()
        {
            return "client(processId=" + clientProcessId + ", host=" + clientHost + ", port=" + clientPort
                            + ") server(processId=" + serverProcessId + ", host=" + serverHost + ", service=" + service + ")";
        }
    }
}
