/*
 * Tracks connected clients and the smallest sequence number any of them has acknowledged, and
 * reports that minimum to the transport's acknowledge. Each 9-byte client message goes through
 * handle: type 13 asks the subclass to resend a range, and type 12 records the client's new
 * sequence number, which may move the minimum. Adding a client activates the transport queue, and
 * removing the last one deactivates it. On congestion, the clients sitting at the minimum are
 * dropped so the minimum can advance. Subclasses supply shutdownClient and sendMissedPackets.
 */
package com.dorsavia.ibus.udp.control;

import com.dorsavia.ibus.udp.CongestionHandler;
import com.dorsavia.ibus.udp.Transport;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Dispose;

import java.io.IOException;
import java.util.ArrayList;

public abstract class AbstractServerControl implements CongestionHandler {
    private static final Log log = Logging.get(AbstractServerControl.class);

    protected final Transport udp;
    private final ArrayList<UDPClient> clients= new ArrayList<UDPClient>();
    /**
     * Lowest acknowledged sequence number across clients; it starts at 0 and is only changed under
     * the object lock.
     */
    private int minimum;
    protected volatile boolean disposed;

    public AbstractServerControl(Transport udp) {
        this.udp= udp;
    }

    public synchronized UDPClient addClient(UDPClient c) {
        if (log.isDebugEnabled())
            log.debug("Adding client "+c);
        clients.add(c);
        udp.setQueueActive(true);
        return c;
    }

    @Override
    public void dispose() throws Exception {
        disposed= true;
        Dispose.dispose(clients);
    }


    public synchronized void removeClient(UDPClient c) {
        if(clients.remove(c)) {
            int old= c.getSeqNum();
            // Only a client at or below the minimum can hold it back. For example, with clients at
            // 5 and 9 and a minimum of 5, removing the client at 5 moves the minimum to 9.
            if (old <= minimum) {
                int newMin;
                // With no clients left, the transport's current sequence number is used, so
                // everything sent so far counts as acknowledged.
                newMin = clients.size() > 0 ? calcMinimum() : udp.getSeqNum();
                if (newMin != minimum) {
                    minimum= newMin;
                    try {
                        udp.acknowledge(minimum);
                    } catch (Exception e) {
                        log.error("Error while acknowledging upon client logoff", e);
                    }
                }
            }
        }
        if (clients.size() == 0)
            udp.setQueueActive(false);
    }


    /**
     * The minimum is recalculated only when the client's previous value was at or below it. A
     * client moving from 9 to 12 while the minimum is 5 changes nothing.
     */
    protected synchronized void acknowledge(UDPClient client, int old, int seqnum) throws IOException {
        if (old <= minimum) {
            int newMin= calcMinimum();
            if (newMin != minimum) {
                minimum= newMin;
                udp.acknowledge(minimum);
            }
        }
    }

    /**
     * Returns -1 and deactivates the queue when there are no clients. Otherwise it scans every
     * client for the lowest sequence number.
     */
    private int calcMinimum() {
        if (clients.size() == 0) {
            udp.setQueueActive(false);
            return -1;
        }
        int res= Integer.MAX_VALUE;
        for (UDPClient c : clients)
            if (c.getSeqNum() < res)
                res= c.getSeqNum();
        return res;
    }

    public void handle(UDPClient client, byte[] buf, int offset) {
        if (client.isClosed())
            return;
        // The first byte selects the message type, using the same values that
        // AbstractClientControl writes.
        int req= buf[offset];
        try {
            if (req == 13) {
                int first = BAIO.readInt(buf, offset+1);
                int last = BAIO.readInt(buf, offset + 1 + 4);
                if (log.isDebugEnabled())
                    log.debug("RE-REQ " + first + "-" + last);
                sendMissedPackets(client, first, last);
            } else if (req == 12) {
                int old = client.getSeqNum();
                int seqNum = BAIO.readInt(buf, offset + 1);
                client.setSeqNum(seqNum);
                if (log.isDebugEnabled())
                    log.debug("ACK " + seqNum);
                acknowledge(client, old, seqNum);
            } else {
                throw new IOException("Invalid request "+req);
            }
        } catch (IOException ex) {
            // An exception on a client that is already closed is expected, so it is not logged.
            if (!client.isClosed())
                log.error("Shutting down client "+client+" because of exception", ex);
            shutdownClient(client);
            removeClient(client);
        }
    }

    protected abstract void shutdownClient(UDPClient client);

    protected abstract void sendMissedPackets(UDPClient client, int first, int last) throws IOException;

    @Override public synchronized void handleCongestion() {
        log.info("Trying to resolve congestion at seqnum "+udp.getSeqNum());

        // The laggard value is captured first because removeClient inside the loop can change
        // minimum.
        int laggard= minimum;
        // The loop walks backwards because removeClient deletes from the same list, and a forward
        // walk would skip the element after each removal.
        for (int i= clients.size()-1; i >= 0; i--) {
            UDPClient c= clients.get(i);
            if (c.getSeqNum() == laggard) {
                //acknowledge needed to change to next smallest
                log.info(c + " is late by " + (udp.getSeqNum() - c.getSeqNum()) + " packets => forcing disconnection");
                removeClient(c);
                shutdownClient(c);
            }
        }
        // After the drops the minimum is recomputed from the remaining clients, or is -1 if none
        // are left.
        udp.acknowledge(minimum= calcMinimum());
    }
}
