/*
 * Answers SocketInfo queries by reading them directly from a wrapped Socket.
 */
package com.dorsavia.netutils.tcp.mplex;

import java.net.InetAddress;
import java.net.Socket;

public class DefaultSocketInfo implements SocketInfo
{
    private final Socket socket;

    public DefaultSocketInfo(Socket socket)
    {
        this.socket = socket;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InetAddress getInetAddress()
    {
        // Gives null while the socket is unconnected.
        return socket.getInetAddress();
    }
}
