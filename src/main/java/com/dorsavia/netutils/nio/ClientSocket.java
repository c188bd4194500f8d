/*
 * Connection handle given to NIO server listeners, exposing a free context slot, the peer address,
 * socket and output stream.
 */
package com.dorsavia.netutils.nio;

import java.io.Closeable;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public interface ClientSocket extends Closeable
{
    public void setContext(Object object);

    public Object getContext();

    public InetAddress getInetAddress();

    public Socket getSocket();

    public OutputStream getOutputStream();

}
