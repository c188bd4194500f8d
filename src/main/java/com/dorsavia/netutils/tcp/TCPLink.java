/*
 * Base for a link over a TCP stream. doConnect uses the socket passed in or builds a SocketAdapter
 * from the properties, keeps its output stream for send, and starts a DefaultReader thread that
 * reports to this object as ReaderListener. configure applies the DPI socket options, and this
 * link is registered as the configurator only on a SocketAdapter. doCleanUp marks the reader
 * disconnected, drops the output stream and closes the socket.
 */
package com.dorsavia.netutils.tcp;

import com.dorsavia.io.HasIOStream;
import com.dorsavia.net.CloseUtils;
import com.dorsavia.net.ConnectionException;
import com.dorsavia.net.DefaultConnectable;
import com.dorsavia.net.SocketAdapter;
import com.dorsavia.net.SocketConfigurator;
import com.dorsavia.net.SocketUtils;
import com.dorsavia.netutils.ioread.DefaultReader;
import com.dorsavia.netutils.ioread.InputReader;
import com.dorsavia.netutils.ioread.ReaderListener;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Properties;

/**
 * Connection over a TCP stream, configured by {@link DPI}: a reader thread hands the received
 * bytes to onData, send writes to the socket. Without a socket, one is made from the properties
 * (host, port, tcp.*).
 */
public abstract class TCPLink extends DefaultConnectable implements ReaderListener, SocketConfigurator {

    private HasIOStream socket;
    private DefaultReader reader;
    private OutputStream out;

    public TCPLink(Properties info) {
        this(null, info);
    }

    public TCPLink(HasIOStream socket, Properties info) {
        super(info);
        this.socket = socket;
        setConnectableType("TCP");
    }

    /**
     * Connects over the given socket, usually one already accepted.
     */
    public void bind(HasIOStream socket) throws ConnectionException {
        // Replaces any socket given earlier before connecting.
        this.socket = socket;
        connect();
    }

    @Override
    protected void doConnect() throws Exception {
        // A socket from the constructor or from bind is used as is; only when there is none is one
        // built from the properties.
        if (socket == null)
            socket = new SocketAdapter(getProperties());
        // Only a SocketAdapter gets this link as connectable and configurator; other HasIOStream
        // types are used unchanged.
        if (socket instanceof SocketAdapter) {
            ((SocketAdapter) socket).setConnectable(this);
            ((SocketAdapter) socket).setConfigurator(this);
        }
        socket.connect();
        out = socket.getOutputStream();
        // The reader's buffer size comes from DPI.SHARED_BUFSIZE, narrowed to int.
        reader = new DefaultReader(socket.getInputStream(), this, (int) DPI.SHARED_BUFSIZE.getSize(this));
        reader.getDataBuffer().setName(getConnectableName());
        reader.startIOThread("TCP-" + getConnectableName(), Thread.NORM_PRIORITY);
    }

    @Override
    public void configure(Socket s) {
        try {
            // A failure here only logs a warning; the buffer sizes are changed only when set,
            // while the receive timeout is always applied.
            s.setTcpNoDelay(DPI.TCP_NODELAY.getBoolean(this));
        } catch (SocketException e) {
            getLog().warn("Error while setting TCP_NODELAY", e);
        }
        if (DPI.TCP_SEND_BUFSIZE.isSet(this))
            SocketUtils.setSendBufferSize(s, (int) DPI.TCP_SEND_BUFSIZE.getSize(this));
        if (DPI.TCP_RECV_BUFSIZE.isSet(this))
            SocketUtils.setReceiveBufferSize(s, (int) DPI.TCP_RECV_BUFSIZE.getSize(this));
        SocketUtils.setSoTimeout(s, (int) DPI.TCP_RECV_TIMEOUT.getDuration(this));
    }

    public void send(byte[] buf, int off, int len) throws IOException {
        // out is read once into a local, so a doCleanUp that nulls the field mid-call does not
        // affect this send.
        OutputStream o = out;
        if (o == null)
            throw new IOException("Not connected: " + getConnectableName());
        // Locking on the stream keeps concurrent sends from interleaving, and each write is
        // flushed at once.
        synchronized (o) {
            o.write(buf, off, len);
            o.flush();
        }
    }

    @Override
    public void connectionClosed(InputReader r) {
        // Called when the reader's connection ends; its last error is passed to shutdown.
        shutdown("Connection closed", r.getLastConnectionError());
    }

    @Override
    protected void doCleanUp() throws Exception {
        if (reader != null)
            reader.setDisconnected();
        out = null;
        CloseUtils.close(socket);
    }

    public long getBytesReceived() {
        // 0 until the first doConnect has created a reader.
        return reader == null ? 0L : reader.getDataBuffer().getBytesReceived();
    }
}
