/*
 * Runs one selector thread that accepts TCP clients on a bound non-blocking server channel and
 * reads their data, passing each event to a NIOServerListener. Each accepted channel is registered
 * for reads and carries a ClientSocketImpl as its key attachment, and the output streams of all
 * clients write through one shared NIOFlusher. The constructor binds the port and starts the
 * thread. close stops the loop and the flusher, wakes the selector and waits for the thread; when
 * the loop ends, it closes each remaining client channel and reports it to onClose.
 */
package com.dorsavia.netutils.nio;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.netutils.nio.ostream.NIOFlusher;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;

public class NIOServer implements Runnable, Closeable
{
    private static final Log log = Logging.get(NIOServer.class);
    private final InetAddress addr;
    private final int port;
    private final ServerSocketChannel serverChannel;
    private final Selector selector;
    /**
     * One 64 KiB buffer reused for every read; the bytes passed to onData stay valid only until
     * the next read.
     */
    private final ByteBuffer readBuffer = ByteBuffer.allocate(65536);
    private final NIOServerListener listener;
    private final Thread thread;
    private final NIOFlusher flusher;
    private final int mainBufSize;
    private final int extraBufSize;
    /**
     * Volatile because close sets it from another thread while run keeps checking it.
     */
    private volatile boolean running = true;

    public NIOServer(final InetAddress addr, final int port, final NIOServerListener listener,
            final int mainBufSize, final int extraBufSize, final long slowClientTimeout) throws IOException
    {
        this.addr = addr;
        this.port = port;
        this.listener = listener;
        this.mainBufSize = mainBufSize;
        this.extraBufSize = extraBufSize;
        this.serverChannel = ServerSocketChannel.open();
        // initSelector binds the port, so a bind failure throws here before the flusher or the
        // selector thread is started.
        this.selector = initSelector();
        // the flusher must exist before the selector thread may accept clients
        flusher = new NIOFlusher(slowClientTimeout);
        this.thread = new Thread(this, "NIOServer-" + port);
        thread.start();
    }

    private Selector initSelector() throws IOException
    {
        // register channel with selector
        // to enable channel to register key with selector on opening up
        final Selector socketSelector = SelectorProvider.provider().openSelector();
        // Set before binding so that a port still held by recently closed connections can be bound
        // again.
        serverChannel.socket().setReuseAddress(true);
        serverChannel.configureBlocking(false);
        // set up socket and port number connection is listening
        final InetSocketAddress isa = new InetSocketAddress(addr, port);
        serverChannel.socket().bind(isa);
        // The server channel only watches for accepts; client channels are registered for reads in
        // accept.
        serverChannel.register(socketSelector, SelectionKey.OP_ACCEPT);
        return socketSelector;
    }

    @Override
    public void run()
    {
        while (running)
        {
            try
            {
                // set up selector to wait for incoming connections
                selector.select();
                // obtain selected keys (ready for an operation)
                final Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                while (selectedKeys.hasNext())
                {
                    final SelectionKey key = selectedKeys.next();
                    // The selector never clears its selected set, so a key left in it would be
                    // handled again after the next select.
                    selectedKeys.remove();
                    // Skips keys cancelled earlier in this same pass, for example by a failed
                    // read.
                    if (!key.isValid())
                        continue;
                    if (key.isAcceptable()) // new client connecting
                        accept(key);
                    else if (key.isReadable()) // incoming data
                        read(key);
                }
            }
            catch (final Exception e)
            {
                // After close, the closed server channel or selector can make this loop throw;
                // those errors are expected and not logged.
                if (running)
                    log.error(e, e);
            }
        }
        // Close the clients still connected once the loop has ended.
        try
        {
            // Iterates over a copy of the key set while channels are being closed.
            for (final SelectionKey key : new ArrayList<SelectionKey>(selector.keys()))
            {
                // Skips the server channel's key and cancelled keys, so only live client channels
                // are closed and reported.
                if (!key.isValid() || !(key.channel() instanceof SocketChannel))
                    continue;
                try
                {
                    key.channel().close();
                    listener.onClose((ClientSocket) key.attachment());
                }
                catch (final Exception e)
                {
                    log.error(e, e);
                }
            }
        }
        catch (final ClosedSelectorException e)
        {
            // close() stopped waiting and closed the selector already
        }
    }

    private void read(final SelectionKey key) throws IOException
    {
        final SocketChannel socketChannel = (SocketChannel) key.channel();
        readBuffer.clear();
        int numRead;
        // try to read incoming data into buffer
        try
        {
            // Non-blocking read of whatever is available now, at most 65536 bytes.
            numRead = socketChannel.read(readBuffer);
        }
        catch (final IOException e)
        {
            // close channel if read failed (e.g. client reset connection)
            key.cancel();
            socketChannel.close();
            listener.onClose((ClientSocket) key.attachment());
            return;
        }
        // -1 means the peer has shut down its side; the channel is closed, the key cancelled and
        // the listener told once.
        if (numRead == -1)
        {
            // close channel if client connection has been shutdown
            key.channel().close();
            key.cancel();
            listener.onClose((ClientSocket) key.attachment());
            return;
        }
        // notify listener about incoming data
        try
        {
            // The listener gets the shared buffer's backing array with offset 0 and count numRead,
            // so a 100-byte arrival is data[0..99]. It must copy anything it keeps. Its exceptions
            // are only logged and the connection stays open.
            listener.onData(this, (ClientSocket) key.attachment(), readBuffer.array(), 0, numRead);
        }
        catch (final Exception e)
        {
            log.error("Exception while handling data in " + listener + ": " + e, e);
        }
    }

    private void accept(final SelectionKey key) throws IOException
    {
        final ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key.channel();
        // get channel for connection from client
        final SocketChannel socketChannel = serverSocketChannel.accept();
        // set non-blocking mode
        socketChannel.configureBlocking(false);
        final SelectionKey rkey = socketChannel.register(selector, SelectionKey.OP_READ);
        final ClientSocketImpl clt = new ClientSocketImpl(socketChannel, flusher, mainBufSize, extraBufSize);
        // Attached before onAccept so every later read or close on this key finds its
        // ClientSocket.
        rkey.attach(clt);
        try
        {
            // A failing onAccept is only logged; the client stays registered for reads.
            listener.onAccept(clt);
        }
        catch (final Exception ex)
        {
            log.error(ex, ex);
        }
    }

    @Override
    public void close() throws IOException
    {
        // Clearing running first makes a second close a no-op and silences the loop's error
        // logging from here on.
        if (running)
        {
            log.info("Closing NIO server");
            running = false;
            // Closing the server channel first stops new connections from being accepted while
            // shutting down.
            Close.close(serverChannel);
            flusher.stop();
            // Makes the blocked select return so the loop sees running is false.
            selector.wakeup();
            try
            {
                // Waits at most 5 s for the loop to end; an interrupt ends it early and is kept.
                thread.join(5000);
            }
            catch (final InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
            if (thread.isAlive())
                log.warn("Thread still alive after close(): " + thread);
            // Closed last; if the loop is still running, its cleanup catches the resulting
            // ClosedSelectorException.
            selector.close();
        }
    }

    public ServerSocket getServerSocket()
    {
        return serverChannel.socket();
    }
}
