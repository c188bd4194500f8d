package com.dorsavia.netutils.tcp;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.util.Disposeable;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class implements socket listening (aka accept).
 */
public abstract class AbstractAcceptor implements Disposeable {
    /**
     * Lifecycle: construct, call startThread() once, then dispose() and optionally reopen().
     * Anything thrown by accept() or onAccept() ends listening for every client.
     */
    private static final Log log = Logging.get(AbstractAcceptor.class);

    /** Non-null when this object is listening. */
    protected ServerSocket srv;

    /** The disposed status of the object. */
    private final AtomicBoolean disposed = new AtomicBoolean();

    /** The accept listening thread. */
    private Thread thread;

    /**
     * Set just before the thread starts and cleared at the start of dispose(). It is not cleared
     * when the accept loop stops on its own error.
     */
    private boolean started;

    /** The name of this object. */
    private String name;

    private final InetAddress addr;
    /**
     * Port 0 asks the OS for a free port. getLocalPort() replaces it with the bound port once it
     * is known.
     */
    private int port;

    /**
     * Creates an acceptor on the provided address and port.
     */
    public AbstractAcceptor(InetAddress addr, int port) throws IOException {
        this("Acceptor", addr, port, true);
    }

    /** Creates an acceptor on the provided address and port. */
    public AbstractAcceptor(String name, InetAddress addr, int port) throws IOException {
        this(name, addr, port, true);
    }

    /** Creates an acceptor on the provided address and port, optionally starting the listening thread. */
    public AbstractAcceptor(final String name, final InetAddress addr, int port, boolean startThread) throws IOException {
        this.name = name;
        this.addr = addr;
        this.port = port;
        if (startThread) {
            // Starting here can run onAccept() before subclass constructors finish. Subclasses
            // that need setup first pass false and call startThread() later.
            startThread();
        }
    }

    /** Initializes the receiver with the provided ServerSocket. */
    public AbstractAcceptor(final String name, final ServerSocket srv, boolean startThread) {
        this.addr = srv.getInetAddress();
        this.port = srv.getLocalPort();
        this.name = name;
        this.srv = srv;
        if (startThread) {
            startThread();
        }
    }

    /**
     * Creates the socket listening thread. This method must be called once only and must be called
     * AFTER this class is initialized (which ensures that listener.onAccept() is not called before
     * it's safe for initialize).
     */
    public void startThread() {
        // Skipped when a ServerSocket was supplied or reopen() already created one.
        if (srv == null) {
            try {
                srv = new ServerSocket();
                srv.bind(new InetSocketAddress(addr, port));
            } catch (BindException e) {
                throw new RuntimeException("Could not listen on port " + port, e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        final InetAddress addr = srv.getInetAddress();

        Runnable acceptLoop = new Runnable() {
            @Override
            public void run() {
                log.info("%s: listening on %s%d", name, (addr != null ? addr + ":" : ""), srv.getLocalPort());
                acceptLoop();
            }
        };

        // The thread name is name-port, e.g. "Acceptor-4000". A null name gives "null-4000".
        thread = new Thread(acceptLoop, name + "-" + srv.getLocalPort());
        started = true;
        thread.start();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Listens to all clients connection requests, and passes each accepted socket to onAccept().
     * Stops listening on the first error.
     */
    protected void acceptLoop() {
        for (;;) {
            try {
                Socket s = srv.accept();
                // onAccept runs on this thread. No other client is accepted until it returns.
                onAccept(s);
            } catch (Exception e) {
                // After dispose() the exception is the expected close, so it is not logged.
                if (!disposed.get())
                    log.error("Stop listening because of error", e);
                Close.close(srv);
                break;
            }
        }
    }

    /**
     * Called when a new socket has been accepted. The implement will do whatever processing it
     * wants with it, typically in a separate thread or using a thread pool.
     */
    protected abstract void onAccept(Socket s) throws Exception;

    /** Returns the listening port. */
    public int getLocalPort() {
        // With port 0 the bound port is cached, e.g. 0 becomes 51234 after bind. Before binding
        // this returns 0.
        if (port == 0) {
            if (srv == null)
                return 0;
            else
                port = srv.getLocalPort();
        }
        return port;
    }

    /** Returns the listen address. */
    public String getListenAddress() {
        // Needs a bound srv. An absent or unbound socket throws NullPointerException.
        return ((InetSocketAddress) srv.getLocalSocketAddress()).getAddress().getHostAddress();
    }

    /** Closes the server socket and waits for the listening thread to stop. */
    @Override
    public void dispose() throws IOException {
        started = false;
        if (!disposed.getAndSet(true)) {
            // Closing comes first because interrupt() alone does not unblock accept(). getAndSet
            // lets only the first call get here.
            Close.close(srv);
            try {
                if (thread != null) {
                    thread.interrupt();
                    thread.join(5000);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Re-opens the acceptor with the same configuration if it has been previously closed. If it was
     * not closed, nothing happens. This method reboots the listening on the same port and address
     * specified on the constructor.
     */
    public void reopen() throws IOException {
        if (disposed.compareAndSet(true, false)) {
            try {
                // Backlog -1 selects the platform default. The socket is already bound, so
                // startThread() skips its own bind.
                srv = new ServerSocket(srv.getLocalPort(), -1, srv.getInetAddress());
                startThread();
            } catch (java.io.IOException ex) {
                // Restores the disposed state so a later reopen() can retry.
                disposed.set(true);
                throw ex;
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
