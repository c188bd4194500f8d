/*
 * Accepts TCP connections and turns each accepted socket into a link object, which is either one
 * queued in advance with addPreparedMock or one built by createMock, then queues it for callers
 * that drain it with popClient. Every accepted link is also recorded so that dispose can release
 * them all. A flag guarded by the allClients monitor marks that dispose has run, so links accepted
 * after that are disposed at once instead of being queued, until reopen clears the flag.
 */
package com.dorsavia.netutils.ioread.mock;

import com.dorsavia.io.HasIOStream;
import com.dorsavia.net.SocketAdapter;
import com.dorsavia.netutils.tcp.AbstractAcceptor;
import com.dorsavia.netutils.tcp.TCPLink;
import com.dorsavia.util.Check;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.TimeHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MockTCPServer<Mock extends TCPLink> extends AbstractAcceptor
{
    /**
     * Links waiting for popClient, in the order they were accepted.
     */
    private final LinkedBlockingQueue<Mock> clients = new LinkedBlockingQueue<Mock>();
    /**
     * Links supplied in advance; each accepted socket takes at most one, oldest first.
     */
    private final LinkedBlockingQueue<Mock> prepared = new LinkedBlockingQueue<Mock>();
    /**
     * Every link accepted since construction, kept for dispose; its monitor also guards
     * clientsDisposed.
     */
    private final Collection<Mock> allClients = new ArrayList<Mock>();
    private boolean clientsDisposed;

    public MockTCPServer(final String name, final int port) throws IOException
    {
        super(name, null, port);
    }

    public MockTCPServer(final String name, final String host, final int port) throws IOException
    {
        super(name, InetAddress.getByName(host), port);
    }

    public MockTCPServer(final String name, final ServerSocket socket) throws IOException
    {
        super(name, socket, true);
    }

    @Override
    protected void onAccept(final Socket socket) throws Exception
    {
        // A prepared link is only bound to the new socket, while a link from createMock also gets
        // connect called on it.
        Mock client = prepared.size() > 0 ? prepared.remove() : null;
        if (client != null)
            client.bind(new SocketAdapter(socket));
        else
        {
            client = createMock(new SocketAdapter(socket));
            client.connect();
        }
        final boolean late;
        synchronized (allClients)
        {
            // Reading the flag and adding the link under one lock means a link either lands in the
            // copy that dispose takes or is seen here as late, never missed by both.
            late = clientsDisposed;
            if (!late)
                allClients.add(client);
        }
        if (late)
        {
            // Accepted after dispose() already went through the client links.
            Dispose.dispose(client);
            return;
        }
        onNewClient(client);
    }

    protected void onNewClient(final Mock client)
    {
        if (!clients.offer(client))
            throw new RuntimeException("Could not enqueue client link.");
    }

    /**
     * Default throws, so without an override every accept needs a prepared link.
     */
    protected Mock createMock(final HasIOStream socket) throws Exception
    {
        throw new RuntimeException("Override this method or call prepareClient()");
    }

    public Mock popClient(final long timeout) throws Exception
    {
        return popClient(timeout, true);
    }

    /**
     * Waits up to timeout milliseconds; with checkNotNull the poll result goes through
     * Check.notNull with a message naming the timeout in readable form, otherwise null is returned
     * on timeout.
     */
    public Mock popClient(final long timeout, boolean checkNotNull) throws Exception
    {
        if (checkNotNull)
            return Check.notNull("client after timeout=" + TimeHelper.MILLISECONDS.humanize(timeout), clients.poll(timeout, TimeUnit.MILLISECONDS));
        else
            return clients.poll(timeout, TimeUnit.MILLISECONDS);
    }

    public void addPreparedMock(Mock client)
    {
        // Only used for a connection accepted after this call.
        prepared.offer(client);
    }

    @Override
    public void dispose() throws IOException
    {
        final Collection<Mock> toDispose;
        synchronized (allClients)
        {
            clientsDisposed = true;
            // Copied under the lock so the links are disposed outside it and onAccept is not held
            // up while they close.
            toDispose = new ArrayList<Mock>(allClients);
        }
        Dispose.dispose(toDispose);
        // Client links are released first, then the acceptor itself.
        super.dispose();
    }

    @Override
    public void reopen() throws IOException
    {
        // Links accepted after a reopen are kept again.
        synchronized (allClients)
        {
            clientsDisposed = false;
        }
        super.reopen();
    }
}
