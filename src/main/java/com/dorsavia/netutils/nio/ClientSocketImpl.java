/*
 * Wraps an accepted SocketChannel and pairs it with a NonBlockingOutputStream that uses the
 * server's shared flusher, plus a context object the listener may attach.
 */
package com.dorsavia.netutils.nio;

import com.dorsavia.netutils.nio.ostream.NIOFlusher;
import com.dorsavia.netutils.nio.ostream.NonBlockingOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

public class ClientSocketImpl implements ClientSocket
{
    private final SocketChannel channel;
    private Object context;
    private NonBlockingOutputStream out;

    public ClientSocketImpl(final SocketChannel channel, final NIOFlusher flusher, final int mainBufSize, final int maxBufSize)
    {
        this.channel = channel;
        // mainBufSize sizes the stream's fixed buffer; maxBufSize sizes the overflow buffer it
        // allocates once main is full.
        this.out = new NonBlockingOutputStream(channel, mainBufSize, maxBufSize, flusher);
    }

    @Override
    public void close() throws IOException
    {
        // Closes the channel itself, which also ends the stream's writes; bytes still buffered are
        // not sent.
        channel.close();
    }

    @Override
    public void setContext(final Object context)
    {
        // Plain field with no synchronization; holds whatever the listener attaches.
        this.context = context;
    }

    @Override
    public Object getContext()
    {
        return context;
    }

    @Override
    public InetAddress getInetAddress()
    {
        return channel.socket().getInetAddress();
    }

    @Override
    public Socket getSocket()
    {
        return channel.socket();
    }

    @Override
    public OutputStream getOutputStream()
    {
        return out;
    }

}
