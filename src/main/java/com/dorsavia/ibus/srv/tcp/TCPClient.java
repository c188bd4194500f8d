/*
 * Serves one TCP-connected bus client on its own low-priority thread: the constructor picks an
 * output stream, starts the thread and optionally schedules a logon deadline. The thread runs the
 * handshake, reads and applies login data, registers with the server, then starts a heartbeat
 * handler and a lag detector before reading messages until the stream fails. Each incoming message
 * goes to the server through onData, while outbound traffic is written through recv or
 * receiveFrame into the chosen output stream. The closed and loggedOn flags tie things together:
 * close is reachable from the reader thread, the timers and the output error callback, and it
 * tells the server about logout only once a logon has been recorded.
 */
package com.dorsavia.ibus.srv.tcp;

import com.dorsavia.ibus.ClientInfo;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.UserLoggedOutException;
import com.dorsavia.ibus.clt.tcp.RawDataListener;
import com.dorsavia.ibus.proto.BufferedBusInput;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.proto.LoginData;
import com.dorsavia.ibus.srv.IBusServer;
import com.dorsavia.ibus.srv.ServerSink;
import com.dorsavia.ibus.util.Buffer;
import com.dorsavia.ibus.util.Util;
import com.dorsavia.ibus.util.io.HBufferedOutputStream;
import com.dorsavia.ibus.util.io.HOutputStream;
import com.dorsavia.ibus.util.io.IOErrorCallback;
import com.dorsavia.ibus.util.io.cos.ConcurrentOutputStream;
import com.dorsavia.ibus.util.io.cos2.COutputStream;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.ba.MapIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.AbstractHeartBeatHandler;
import com.dorsavia.net.Close;
import com.dorsavia.netutils.io.BufferFullException;
import com.dorsavia.netutils.tcp.DPI;
import com.dorsavia.timer.ll.Task;
import com.dorsavia.util.AbstractLagDetector;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.LagDetector;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.util.thrpt.ThroughputLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a client over TCP/IP.
 */
public class TCPClient extends AbstractTCPClient implements Runnable, RawDataListener {
    private static final Log log = Logging.get(TCPClient.class);

    /**
     * Closing this socket is what unblocks the reader thread; kill and close both do it.
     */
    private final Socket socket;

    /**
     * One of three stream kinds chosen by createOutput; close and the flush manager cast it to
     * ConcurrentOutputStream only when a flush manager exists, which is the case that created that
     * kind.
     */
    private final HOutputStream out;
    /**
     * Reader thread; it is also handed to the output streams and the lag detector, so it must
     * exist before createOutput runs.
     */
    private final Thread thread;
    /**
     * Frames bytes read from the socket and calls back onData for each message.
     */
    private final BufferedBusInput input;
    /** number of messages received from the client */
    protected final AtomicInteger nbMsgRec = new AtomicInteger();
    /** Indicates if publisher should publish on unicast */
    private boolean publishCopy;
    /** Indicates that this client is a proxy */
    private boolean isProxy;
    /** a potential lagCheck to complete, submitted by LagDetector */
    protected volatile Runnable lagCheck;
    /** indicates that the thread is doing something */
    protected volatile boolean processing;
    /** indicates whether this client supports ping */
    protected boolean supportsPing;
    /** to detect when we're not receiving hearbeats */
    private volatile AbstractHeartBeatHandler heartbeatHandler;

    /** to detect when the client is unresponsive */
    private volatile AbstractLagDetector lagDetector;

    /**
     * Stream supplied by the caller, used first for the handshake and login data and then handed
     * to input for the message loop.
     */
    private final InputStream in;
    
    /** indicates if the user was logged on once. So we know when calling "server.logout" */
    private boolean wasLoggedOn;
    
    /** scheduled check that the client logs on in time */
    private Task checkLoggedOn;
    
    public TCPClient(ServerSink server, Socket sock, final InputStream in) throws IOException {
        super(server);
        this.socket = sock;
        this.in = in;
        // Nagle's algorithm is switched on or off per server setting before any byte is written.
        sock.setTcpNoDelay(SrvPI.CLIENT_TCP_NO_DELAY.getBoolean(server));
        // The name taken here is the host:port form from toString; setId and setLogName rename the
        // thread later.
        thread = new Thread(this, toString()); 
        out = createOutput(sock);
        
        // Built before thread.start so run never sees a null input or output.
        input = new BufferedBusInput(this);            

        if (SrvPI.CLIENT_TCP_LOG_THROUGHPUT_ENABLED.getBoolean(server)) {
            input.enableThroughputLogger(ThroughputLogger.get(server.getContext()), 
                    SrvPI.CLIENT_TCP_LOG_THROUGHPUT_READ_BURST_THRESHOLD.getSize(server), 
                    SrvPI.CLIENT_TCP_LOG_THROUGHPUT_READ_LOG_PERIOD.getDuration(server));
        }

        // Started only after socket, out and input are assigned, because run uses all of them
        // immediately.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        
        // A zero or negative timeout disables the logon deadline, leaving checkLoggedOn null.
        final long tmout = SrvPI.CLIENT_TCP_LOGON_TIMEOUT.getDuration(server);
        if (tmout > 0) {
            checkLoggedOn = server.getTimer().scheduleIn(new Runnable() {
                @Override
                public void run() {
                    checkLoggedOn(tmout);
                }

                @Override
                public String toString() {
                    return "checkLoggedOn-" + TCPClient.this;
                }
            }, tmout);
        }
    }

    /**
     * Picks the output by server setup: a flush manager wins, then a flusher pool, else a plain
     * buffered stream; the first two are bounded by the max buffer size.
     */
    private HOutputStream createOutput(Socket sock) throws IOException {
        int max = (int) SrvPI._CLIENT_TCP_MAX_BUFFER_SIZE.getSize(server);
        if (server.getFlushManager() != null) {
            ConcurrentOutputStream res = new ConcurrentOutputStream(sock.getOutputStream(), getOutputBufferSize(server), max, thread);
            res.setNotifier(server.getFlushManager());
            // A write failure found by the concurrent stream closes the whole client rather than
            // just the stream.
            res.setCallback(new IOErrorCallback() {
                @Override
                public void ioError(IOException ex) {
                    close();
                }
            });
            return res;
        }
        
        if (server.getFlusherPool() != null) {
            COutputStream out = new COutputStream(getOutputBufferSize(server), max, server.getFlusherPool(), sock.getOutputStream(), thread, 
                 DPI.ASYNC_BUFFER_IMPL.get(server).equals("AsyncBuffer3"),
                 SrvPI.CLIENT_TCP_MAX_PACKETS.getInt(server));
            // Limits how long written data may wait in the async buffer before it is flushed.
            out.getBuffer().setMaxLag(SrvPI.CLIENT_TCP_ASYNC_FLUSH_MAX_LAG.getDuration(server));  
            // Sets the buffer's eager size to 4096 bytes.
            out.getBuffer().setEagerSize(4096);
            if (SrvPI.CLIENT_TCP_LOG_THROUGHPUT_ENABLED.getBoolean(server)) {
                out.enableThroughputLogger(ThroughputLogger.get(server.getContext()), 
                        SrvPI.CLIENT_TCP_LOG_THROUGHPUT_WRITE_BURST_THRESHOLD.getSize(server), 
                        SrvPI.CLIENT_TCP_LOG_THROUGHPUT_WRITE_LOG_PERIOD.getDuration(server));
            }
            
            return out;
            
        } 
        
        return new HBufferedOutputStream(sock.getOutputStream(), getOutputBufferSize(server));
    }
    
    /**
     * Runs on the timer thread after the logon timeout; it acts only if logon has not completed
     * and the client is still open, logging the reader thread's stack to show where it is stuck.
     */
    protected void checkLoggedOn(long timeout) {
        try {
            if (!loggedOn && !closed) {
                StringBuilder s = new StringBuilder();
                LagDetector.logStacks(s, thread, false);
                log.warn("%s: not logged in  %sms => disconnect. Dumping client thread stack: %s", this, timeout, s);
                send("".getBytes(), 0, "".length(), true);
                // Waits 100 ms after the flushed send before closing.
                Thread.sleep(100);
                close();
            }
            
        } catch (Exception ex) {
            ;
        }
    }

    @Override
    public void dispose() throws Exception {
        close();
    }

    /**
     * Default starting size of every output buffer kind, read from server configuration.
     */
    private static int getOutputBufferSize(IBusServer server) {
        return (int) SrvPI.CLIENT_TCP_DEFAULT_BUFFER_SIZE.getSize(server);
    }
    
    @Override
    public void run() {
        try {
            // When the handshake or logon fails, the message loop is skipped; the finally still
            // closes the socket.
            if (establishConnection()) {
                input.setInputStream(in, true);
                mainLoop(); 
            }
        } finally {
            close();
        }
    }
    
    /**
     * Runs until an exception ends it; there is no other exit. EOF is treated as a normal remote
     * close and logged not at all, while socket and other errors are logged only if the client was
     * not already closed, which hides errors caused by our own close.
     */
    private void mainLoop() {
        try {
            for(;;) {
                input.iterate();
            }

        } catch (EOFException e) {
            
        } catch (SocketException e) {
            if (!closed && log.isDebugEnabled()) {
                log.debug(this + " got a SocketException", e);
            }
            
        } catch (Throwable e) {
            if (!closed) {
                log.error("Error with " + this + " (" + Util.msg(e) + ")", e);
            }
        }        
    }
    
    /**
     * Performs the handshake, reads the logon information and completes logon.
     * 
     * @return true if the connection was established, false otherwise
     */
    private boolean establishConnection() {
        try {
            // The handshake writes through the raw OutputStream view of out, before any bus
            // framing is used.
            if (!HandShake.handShake(this, out.asOutputStream(), in)) {
                throw new RejectedException("Invalid handshake");
            }
            logon(in);
            setUpConnection();
        
        } catch (EOFException ex) {
            // An EOF means the peer went away, so no logon error frame is sent back to it.
            if (log.isDebugEnabled()) {
                log.debug(this + " remote closed while handshake: no need to send logon error.");
            }
            return false;
            
        } catch (Throwable ex) {
            log.error(this + " error during handshake " + ex.getMessage(), ex);
            // Any other failure, including a rejected handshake or a server logon refusal, is
            // reported to the client before returning false.
            sendLogonError(ex);
            return false;
        }

        return true;
    }


    /**
     * The logon deadline is cancelled only after server.logon returns; if it throws, the timer
     * task stays scheduled and wasLoggedOn stays false.
     */
    private void logon(InputStream in) throws Exception {
        configureClient(LogOn.readLoginData(in));
        server.logon(this, getLoginData()); 
        if (checkLoggedOn != null) checkLoggedOn.cancel();
        wasLoggedOn = true;
    }

    private void setUpConnection() {
        if (server.getFlushManager() != null) {
            // Registers the concurrent stream with the flush manager, which close unregisters
            // again.
            server.getFlushManager().addClient((ConcurrentOutputStream)out);
        }
        // Any earlier heartbeat handler is disposed first so two handlers never run for one
        // client.
        Dispose.dispose(heartbeatHandler);
        heartbeatHandler = new AbstractHeartBeatHandler(this, SrvPI.HEARTBEAT_PERIOD.getDuration(server), server.getTimer()) {
            @Override
            protected void disconnect() {
                TCPClient.this.close();
            }

            @Override
            protected int getNbMessagesReceived() {
                // The handler compares this running count between periods to tell whether the
                // client is still sending.
                return nbMsgRec.get();
            }

            @Override
            protected boolean isConnected() {
                return !TCPClient.this.closed;
            }

            @Override
            protected void sendHeartbeat() throws Exception {
                if (supportsPing) {
                    // Pings go out only to clients that sent the ibus.cap.ping key at login; the
                    // PING payload is one byte long, starting at offset 0.
                    TCPClient.this.recv(Header.system(TCPClient.this.getId()), PING, 0, 1, true);
                }
            }    
        };     
        
        lagDetector = new AbstractLagDetector(
                thread, 
                SrvPI.CLIENT_TCP_LAG_CHECK_TIMEOUT.getDuration(server), 
                SrvPI.CLIENT_TCP_LAG_CHECK_PERIOD.getDuration(server), 
                server.getTimer()) {                    
            {
                setName("client thread");
                setLogAllStacks(false);
            }
            
            @Override
            protected void postRunnable(Runnable testCallback) {
                // The detector's test callback is not run here; it is parked in lagCheck and run
                // by onData after the next message, so a stuck reader thread never runs it.
                lagCheck = testCallback;
            }
            
            @Override
            protected boolean confirmTimeout() {
                // A timeout counts only while the reader thread is inside onData, so an idle
                // client that simply sends nothing is not flagged.
                return processing;
            }
            
            @Override
            protected boolean mustStop() {
                return TCPClient.this.isClosed();
            }
            
            @Override
            protected int getQueueSize() {
                // This client has no queue, so zero is always reported.
                return 0;
            }                
        };
        lagDetector.start();
    }

    
    @Override
    public void sendLogonResponse(Map<String, Object> map) {
        // Starts with a shared buffer; if the map does not fit, the write overflows and the loop
        // retries with a buffer twice as large, e.g. N bytes then 2N then 4N, until it fits.
        byte[] buf = Buffer.BUFFER.get();
        
        for(;;) {
            try {
                int len = MapIO.INSTANCE.write(buf, 0, map);
                recv(Header.system(getId()), buf, 0, len, true);
                break;

            } catch (ArrayIndexOutOfBoundsException oob) {
                log.info("Extending buffer to %d bytes", buf.length * 2);
                buf = new byte[buf.length * 2];
                
            } catch (Exception e) {
                // Any other failure aborts logon: the client is closed and the loop ends.
                log.error("Logon failed for " + this + " (" + Util.msg(e) + ")");
                log.debug( "logon stack trace:",e);
                close();
                break;
            }        
        }        
    }
    
    @Override
    public void onData(byte[] buf, int off, int len, boolean isCopy) throws Exception {
        // Counted before processing so the heartbeat handler sees activity even when processing
        // throws.
        nbMsgRec.incrementAndGet();
    
        try {
            processing = true;

            server.fromClient(this, buf, off, len, isCopy);
            
            // Reads lagCheck once into a local and clears it before running, so each posted check
            // runs at most once.
            Runnable toRun = lagCheck;
            if (toRun != null) {
                lagCheck = null;
                toRun.run();
            }
            
        } catch (Throwable ex) {
            // A processing failure is answered to the client and does not end the read loop.
            sendProcessingError(buf, off, ex);
            
        } finally {
            processing = false;
        }
    }
    
    @Override
    public void recv(byte[] header, byte[] buf, int off, int len, boolean flush) throws IOException {
        // Messages to a closed client are silently dropped.
        if (closed) {
            return;
        }

        try {
            // Overwrites the header's first four bytes with the frame length excluding those four
            // bytes: a 12-byte header with 100 payload bytes gives 108.
            BAIO.writeInt(len + header.length - 4, header, 0);
            out.write(header, buf, off, len, flush);
            
        } catch (Throwable t) {
            // Any write failure, including a full buffer on a slow client, closes the client and
            // surfaces as UserLoggedOutException so callers stop sending to it.
            if (t instanceof BufferFullException) {
                log.info("Disconnecting client " + this + " because of full buffer. The client is probably too slow to handle messages.");
            } else {
                log.info("Disconnecting client " + this + " because of " + t, t);
            }
            close();
            throw new UserLoggedOutException(id);
        }
    }
    
    private void send(byte[] frame, int off, int len, boolean flush) throws IOException {
        // Writes with no header; the frame is expected to carry its own length prefix.
        out.write(null, frame, off, len, flush);
    }
        
    @Override
    public void kill() {
        // Only closes the socket; the reader thread then fails its read and its finally runs the
        // full close.
        Close.close(socket);
    }
        
    @Override
    public void close() {
        // loggedOn is read before taking the lock; a second close while still logged on passes the
        // check and clears loggedOn, so server.loggedOut is called only by the call that saw
        // loggedOn true.
        boolean wasLoggedOn = this.loggedOn;
        
        synchronized(this) {
            if (closed && !wasLoggedOn) {
                return;
            }
            closed = true;            
            if (wasLoggedOn) {
                loggedOn = false;
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Closing connection with " + this);
        }
        
        // The socket is closed first so the reader thread blocked in a read is released.
        Close.close(socket);
        Close.close(input);
        Close.close(out);
        
        Dispose.dispose(heartbeatHandler);
        try {
            if (server.getFlushManager() != null) {
                server.getFlushManager().removeClient((ConcurrentOutputStream) out);
            }
        } catch (Exception e) {
            log.warn(e, e);
        }

        // Uses the local snapshot taken at entry, not the field already cleared above.
        if (wasLoggedOn) {
            server.loggedOut(this);
        }
    } 
    
    // inherit doc
    @Override
    public void setId(int id) {
        super.setId(id);
        // Renames the reader thread to host-address:port=id and passes that name to the output
        // buffer and input for their logging.
        thread.setName(getIP() + ":" + socket.getPort() + "=" + id);
        if (out instanceof COutputStream) {
            ((COutputStream)out).getBuffer().setName(thread.getName());
        }
        input.setName(thread.getName());
    }    
    
    // inherit doc
    @Override
    public void setLogName(String logName) {
        super.setLogName(logName);
        // Renames the thread to logName=id, matching the form setId uses.
        thread.setName(logName + "=" + id);
        if (out instanceof COutputStream) {
            ((COutputStream)out).setName(thread.getName());
        }
    }    
    
    // inherit doc
    @Override
    public void receiveFrame(byte[] frame, int off, int len, boolean flush, boolean isCopy) throws IOException {
        // Moves the start back four bytes and adds four to the length, so the four bytes just
        // before off are written with the frame.
        send(frame, off - 4, len + 4, flush);
    }

    /**
     * Gets the TCP/IP address of the client.
     * 
     * @return the address as a string such as 203.0.113.45 ...
     */
    @Override
    public String getIP() {
        return socket.getInetAddress().getHostAddress();
    }

    @Override
    public String getHost() {
        // Can be slow, since resolving the canonical name may need a reverse DNS lookup.
        return socket.getInetAddress().getCanonicalHostName();
    }  
    
    // inherit doc
    @Override
    public String toString() {
        // Produces forms such as host:port [not logged], name(=42) or name(=42)[logged out], the
        // last once a logged-on client has closed.
        StringBuilder s = new StringBuilder("");

        if (getLogName() == null) {
            s.append(getIP()).append(':').append(socket.getPort());
            
        } else {
            s.append(getLogName());
        }
        
        if (!wasLoggedOn) {
            s.append(" [not logged]");

        } else {
            s.append("(=").append(id).append(')');
            if (!loggedOn) {
                s.append("[logged out]");
            }
        }
        
        return s.toString();
    }

    /**
     * Flushes the buffered output to the output stream.
     * 
     * @throws IOException
     *             if an error occurs
     */
    @Override
    public void flush() throws IOException {
        out.flush();
    }
    
    /**
     * Always the inverse of isUnicast.
     */
    public boolean supportsMulticast() {
        return !publishCopy;
    }    
    
    @Override
    public boolean isUnicast() {
        return publishCopy;
    }
    
    /**
     * Tries to configure the client with the provided login data.
     * 
     * @param loginData
     *            the data to extract from
     */
    private void configureClient(Map<String, Object> loginData) {
        // The map is decrypted before anything reads it, and passwords are masked only in the log
        // line, not in the stored map.
        loginData = decryptMap(loginData);
        log.info("Client connection data: " + PropertiesUtils.hidePasswords(loginData));

        this.loginData = loginData;
        // Ping support depends only on the key being present, whatever its value.
        supportsPing = loginData.containsKey("ibus.cap.ping");
        
        initVersion(loginData);
                
        if (ClientInfo.PUB_TRANSPORT.isSet(loginData)) {
            // An explicit transport of tcp selects unicast and any other value selects multicast;
            // without one, the publisher factory's unicast setting decides.
            publishCopy = ClientInfo.PUB_TRANSPORT.getString(loginData).equals("tcp");
        } else {
            publishCopy = server.getPublisherFactory().isUnicastAllowed();
        }
        
        isProxy = LoginData.IS_PROXY.getBoolean(loginData);
        
        if (publishCopy && log.isDebugEnabled()) {
            log.debug(this + " will receive published data on unicast");
        }
    }
    // inherit doc
    @Override
    public boolean isProxy() {
        return isProxy;
    }

    /**
     * Turns on timestamps in input, which getMillis and getNanos then read.
     */
    public void enableTimestamps() {
        input.setEnableTimestamps(true);
    }    
    
    public long getMillis() {
        return input.getMillis();
    }

    public long getNanos() {
        return input.getNanos();
    }

    public HOutputStream getOutput() {
        return out;
    }

    @Override
    public long getBytesSent() {
        // The count comes from the output stream in use.
        return out.getBytesSent();
    } 
}
