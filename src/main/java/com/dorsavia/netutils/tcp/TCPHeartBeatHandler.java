/*
 * Adapts the base heartbeat handler to a TCPLink: the period comes from a link property, and
 * disconnects, heartbeats and liveness checks are delegated to the link.
 */
package com.dorsavia.netutils.tcp;

import com.dorsavia.net.AbstractHeartBeatHandler;
import com.dorsavia.timer.Timer;
import com.dorsavia.util.PropertyInfo;

/** Implements heartbeat handling for a TCP connection. */
public abstract class TCPHeartBeatHandler<Link extends TCPLink> extends AbstractHeartBeatHandler {
    private final Link link;

    public TCPHeartBeatHandler(Link link, PropertyInfo periodPty) {
        // The period is read from periodPty for this link, and every handler uses the shared
        // "HeartBeats" timer.
        super(link, periodPty.getDuration(link), Timer.getInstance("HeartBeats"));
        this.link = link;
    }

    @Override
    protected void disconnect() throws Exception {
        link.shutdown("Heartbeat disconnection");
    }

    @Override
    protected int getNbMessagesReceived() {
        // The link's received-byte count, narrowed to int, is used as the count of received
        // messages.
        return (int) link.getBytesReceived();
    }

    @Override
    protected void sendHeartbeat() throws Exception {
        sendHeartbeat0(link);
    }

    protected abstract void sendHeartbeat0(Link link);

    @Override
    protected boolean isConnected() {
        return link.isConnected();
    }
}
