/*
 * Registry of the server's client sessions by bus id. It hands out ids from a counter and refuses
 * sessions with a non-positive or already used id. It also enforces an optional cap on TCP
 * sessions, keeps a TCP count beside the registry, and tells the server hooks about each new
 * session. Registry changes and lookups lock the manager. Bulk operations copy the ids under the
 * lock and look sessions up afterwards, so a session removed meanwhile reads as null and is
 * skipped.
 */
package com.dorsavia.ibus.srv;

import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.UnknownBusIDException;
import com.dorsavia.ibus.proxy.srv.VirtualClient;
import com.dorsavia.ibus.srv.tcp.AbstractTCPClient;
import com.dorsavia.ibus.srv.tcp.TCPClient;
import com.dorsavia.jmx.ManagedAttribute;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Manages all users (connections) on the server.
 */
public class ClientMgr
{
    private final static Log log = Logging.get(ClientMgr.class);

    /**
     * Starts at zero and is incremented before use, so the first id is 1, which addClient accepts
     * since it rejects ids of 0 or less.
     */
    private int counter;

    private final IntMap<ClientSession> clients = new IntHashMap3<ClientSession>(256);

    private Server server;

    /**
     * A value of 0 or less disables the cap.
     */
    private final int maxTcpClients;

    /**
     * Changed only under the manager lock in addClient and removeClient. Volatile so the unlocked
     * getters see current values.
     */
    private volatile int tcpCount;

    public ClientMgr(Server server, Properties info)
    {
        this.server = server;
        maxTcpClients = SrvPI.CLIENT_TCP_MAX_COUNT.getInt(info);
    }

    void checkNewTcpClient(ClientSession client)
    {
        // Only AbstractTCPClient sessions count: with a cap of 2 and tcpCount at 2, a third TCP
        // session is refused, while local or virtual ones pass.
        if (client instanceof AbstractTCPClient && maxTcpClients > 0 && tcpCount >= maxTcpClients)
        {
            throw new IllegalStateException(
                    "Max number of TCP clients reached (" + SrvPI.CLIENT_TCP_MAX_COUNT.getName() + "=" + maxTcpClients
                            + ")");
        }
    }

    public synchronized ClientSession addClient(ClientSession client)
    {
        if (client.getId() <= 0)
        {
            throw new IllegalArgumentException("Invalid bus ID: " + client.getId());
        }
        if (clients.containsKey(client.getId()))
        {
            throw new IllegalStateException("Id already taken: " + client.getId());
        }

        if (client instanceof AbstractTCPClient)
        {
            // The cap is checked before counting, so a refused session is neither counted nor
            // stored.
            checkNewTcpClient(client);
            tcpCount++;
        }
        clients.put(client.getId(), client);
        // Hooks run while the manager lock is held, after the session is already retrievable.
        server.hooks.onNewClient(client);
        return client;
    }

    public synchronized int generateBusId()
    {
        counter++;
        return counter;
    }

    public synchronized ClientSession getClient(int busId) throws UnknownBusIDException
    {
        return getClient(busId, true);
    }

    public synchronized ClientSession getClient(int busId, boolean strict)
    {
        ClientSession clt = clients.get(busId);
        if (clt == null && strict)
        {
            throw new UnknownBusIDException(busId);
        }
        return clt;
    }

    public synchronized boolean removeClient(ClientSession client)
    {
        // Removal goes by the session's id. A session unknown by that id returns false and leaves
        // tcpCount unchanged.
        ClientSession old = clients.remove(client.getId());
        if (old == null)
        {
            if (log.isDebugEnabled())
                log.debug("Cannot remove client " + client + " (unknown)");
            return false;
        }
        else
        {
            // The decrement follows the type of the session passed in, mirroring the increment in
            // addClient.
            if (client instanceof AbstractTCPClient)
            {
                tcpCount--;
            }
            return true;
        }
    }
    
    public synchronized int getCount()
    {
        return clients.size();
    }

    public int getTcpCount()
    {
        return tcpCount;
    }

    public void disconnectAllClients(boolean onlyTCP)
    {
        int[] arr;
        synchronized (this)
        {
            arr = clients.getKeyArray();
        }
        // All matching sessions are killed before any is closed. A failing close is logged and the
        // loop goes on, but an exception from kill ends the method. With onlyTCP set, only
        // LocalClient sessions are spared, so every other kind is disconnected too.
        for (int id : arr)
        {
            ClientSession c = clients.get(id);
            if (c != null && (!onlyTCP || !(c instanceof LocalClient)))
                c.kill();
        }
        for (int id : arr)
        {
            try
            {
                ClientSession c = clients.get(id);
                if (c != null && (!onlyTCP || !(c instanceof LocalClient)))
                    c.close();
            }
            catch (Exception ex)
            {
                log.warn("Error while disconnecting client", ex);
            }
        }
    }

    public ClientSession[] getVirtualClients(int proxyId)
    {
        ArrayList<ClientSession> res = new ArrayList<ClientSession>();

        int[] arr;
        synchronized (this)
        {
            arr = clients.getKeyArray();
        }

        // Lookups run outside the lock over the copied ids. Only VirtualClient sessions whose
        // proxy id equals the argument are returned.
        for (int i : arr)
        {
            ClientSession c = clients.get(i);
            if (c instanceof VirtualClient)
            {
                VirtualClient vc = (VirtualClient) c;
                if (vc.getProxyId() == proxyId)
                {
                    res.add(vc);
                }
            }
        }
        return res.toArray(new ClientSession[0]);
    }

    // MBEAN ------------------------------------------------------------------

    @ManagedAttribute(kind = "gauge", description = "Number of TCP clients connected to the server.")
    public final long getNbTCP()
    {
        return tcpCount;
    }

    @ManagedAttribute(kind = "default", description = "Max number of TCP clients connected to the server.")
    public final long getMaxTCP()
    {
        return maxTcpClients;
    }

    @ManagedAttribute(kind = "gauge", description = "Number of local clients connected to the server.")
    public final synchronized long getNbLocal()
    {
        // Every session that is not an AbstractTCPClient counts as local here: 10 sessions with 3
        // TCP gives 7.
        return clients.size() - tcpCount;
    }
}
