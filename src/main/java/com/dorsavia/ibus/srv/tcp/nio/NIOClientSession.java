/*
 * Runs one client's side of the binary TCP protocol: a handshake, a single logon message, then
 * length-prefixed messages that are passed to the server. Bytes reach onData through the data
 * buffer, which treats the return value as the number of bytes consumed and zero as a request for
 * more data. The handShaken, wasLoggedOn, loggedOn and closed flags move the session forward in
 * that order. Outgoing data is written through the non-blocking stream with a 4-byte length prefix
 * that does not count itself.
 */
package com.dorsavia.ibus.srv.tcp.nio;

import com.dorsavia.ibus.ClientInfo;
import com.dorsavia.ibus.SrvPI;
import com.dorsavia.ibus.proto.Constants;
import com.dorsavia.ibus.proto.CryptConstants;
import com.dorsavia.ibus.proto.Header;
import com.dorsavia.ibus.proto.LoginData;
import com.dorsavia.ibus.srv.ServerSink;
import com.dorsavia.ibus.srv.tcp.AbstractTCPClient;
import com.dorsavia.ibus.srv.tcp.HandShake;
import com.dorsavia.ibus.util.Buffer;
import com.dorsavia.ibus.util.Util;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.ba.MapIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.AbstractHeartBeatHandler;
import com.dorsavia.net.Close;
import com.dorsavia.netutils.ioread.DataBuffer;
import com.dorsavia.netutils.ioread.InputReader;
import com.dorsavia.netutils.ioread.ReaderListener;
import com.dorsavia.netutils.nio.ClientSocket;
import com.dorsavia.netutils.nio.ostream.NonBlockingOutputStream;
import com.dorsavia.util.PropertiesUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Map;

public class NIOClientSession extends AbstractTCPClient implements ReaderListener, Closeable {

    private static final Log log = Logging.get(NIOClientSession.class);

    private final ClientSocket socket;

    private boolean publishCopy;
    private boolean supportsPing;
    private boolean isProxy;
    private boolean wasLoggedOn;

    private DataBuffer buffer;
    private boolean handShaken;
    private final NonBlockingOutputStream out;

    public NIOClientSession(final ServerSink srv, final ClientSocket socket) throws SocketException {
        super(srv);
        this.socket = socket;
        out = (NonBlockingOutputStream) socket.getOutputStream();
        socket.getSocket().setTcpNoDelay(SrvPI.CLIENT_TCP_NO_DELAY.getBoolean(server));

        final long timeout = SrvPI.CLIENT_TCP_LOGON_TIMEOUT.getDuration(server);
        if (timeout > 0) {
            // If the client has not logged on by the time the logon timeout expires, checkLoggedOn
            // closes the session. A timeout of zero or less turns this check off.
            srv.getTimer().scheduleIn(() -> checkLoggedOn(timeout), timeout);
        }
        try {
            // The protocol header is sent as soon as the connection is accepted, and a failure to
            // write it closes the session at once.
            HandShake.writeHeader(socket.getOutputStream());
        } catch (final Exception ex) {
            log.error(ex, ex);
            close();
        }
    }

    protected void checkLoggedOn(final long tmout) {
        try {
            // Only a session that is still open and has not logged on is cut. A session that is
            // already closed is left alone.
            if (!loggedOn && !closed) {
                log.warn("%s: not logged in  %sms => disconnect", this, tmout);
                out.write("".getBytes(), 0, "".length());
                Thread.sleep(100);
                close();
            }
        } catch (final Exception e) {
        }
    }

    public boolean supportsMulticast() {
        return !publishCopy;
    }

    @Override
    public boolean isUnicast() {
        return publishCopy;
    }

    private void configureClient(final Map<String, Object> loginData) {
        log.info(PropertiesUtils.hidePasswords(loginData.toString()));

        this.loginData = loginData;
        // Ping support is a capability flag: only the presence of the key counts, not its value.
        supportsPing = loginData.containsKey("ibus.cap.ping");
        initVersion(loginData);
        // An explicit transport from the client takes priority, and only "tcp" selects unicast
        // copies. Without that setting, the publisher factory's unicast permission decides.
        if (ClientInfo.PUB_TRANSPORT.isSet(loginData)) {
            publishCopy = (ClientInfo.PUB_TRANSPORT.getString(loginData).equals("tcp"));
        } else {
            publishCopy = server.getPublisherFactory().isUnicastAllowed();
        }
        isProxy = LoginData.IS_PROXY.getBoolean(loginData);
        if (publishCopy) {
            log.info(this + " will receive published data on unicast");
        }
    }

    @Override
    public void sendLogonResponse(final Map<String, Object> map) {
        try {
            final byte[] buf = Buffer.BUFFER.get();
            final int len = MapIO.INSTANCE.write(buf, 0, map);
            // The serialized map goes out as a system message for this client's id, framed like
            // any other outgoing message by recv.
            recv(Header.system(getId()), buf, 0, len, false);
        } catch (final Exception e) {
            log.error("Logon failed for " + this + " (" + Util.msg(e) + ")");
            log.debug("logon stack trace:", e);
            close();
        }
        // The heartbeat is set up after the logon response has been attempted.
        setUpConnection();
    }

    private void setUpConnection() {
        // The handler is not kept in a field. It relies on the overrides below to count received
        // messages, check the connection, send pings and disconnect.
        new AbstractHeartBeatHandler(this, SrvPI.HEARTBEAT_PERIOD.getDuration(server), server.getTimer()) {
            @Override
            protected void disconnect() {
                close();
            }

            @Override
            protected final int getNbMessagesReceived() {
                // This counts the messages consumed by onData, so the handler can tell whether the
                // client is still sending.
                return nbMsgRec.get();
            }

            @Override
            protected boolean isConnected() {
                return !closed;
            }

            @Override
            protected void sendHeartbeat() throws Exception {
                // Clients that did not announce ping support never receive a heartbeat message.
                if (supportsPing) {
                    recv(Header.system(getId()), PING, 0, 1, true);
                }
            }
        };
    }

    @Override
    public void connectionClosed(final InputReader reader) {
    }

    @Override
    public int onData(final InputReader reader, final byte[] buf, final int off, final int len) {
        int msglen;
        try {
            if (!handShaken) {
                return handleHandShake(buf, off, len);
            }
            // At least 11 bytes must be buffered before a length is read. Returning 0 keeps those
            // bytes in the buffer until more arrive.
            if (len < 11) {
                //Fewer than 11 bytes available => wait for more data
                return 0;
            }
            // The first 4 bytes give the length of the rest of the message, excluding themselves.
            msglen = BAIO.readInt(buf, off);
            checkMessageLength(msglen, 4);
            // Example: with 50 bytes buffered and a length of 100, the buffer is told to gather
            // 104 bytes and nothing is consumed yet.
            if (msglen > (len - 4)) {
                buffer.setExpectedMessageSize(msglen + 4);
                return 0;
            }
            // Failures while handling a complete message are caught here, so the message is still
            // consumed and the connection stays up. Only logged-on clients get an error reply.
            try {
                if (loggedOn) {
                    server.fromClient(this, buf, off + 4, msglen, false);
                } else if (!wasLoggedOn) {
                    handleLogon(buf, off);
                } else {
                    if (log.isDebugEnabled()) {
                        log.debug("Ignoring data from disconnected user " + this);
                    }
                }
                nbMsgRec.incrementAndGet();
            } catch (final Throwable t) {
                if (loggedOn) {
                    sendProcessingError(buf, off + 4, t);
                }
            }
        } catch (final Exception ex) {
            log.error(ex, ex);
            Close.close(this);
            return 0;
        }
        return msglen + 4;
    }

    private void handleLogon(final byte[] buf, final int off) {
        try {
            // The logon map is read from 11 bytes past the frame start and passed through
            // decryptMap before use.
            final Map<String, Object> loginData = decryptMap((Map<String, Object>) Util.toMap(buf, off + 11));
            configureClient(loginData);
            // The logon is skipped if the session was closed in the meantime, for example by the
            // logon timeout.
            if (!closed) {
                server.logon(this, loginData);
                wasLoggedOn = true;
            }
        } catch (final Exception ex) {
            // A failure in decoding or logon is reported to the client rather than closing the
            // session here.
            sendLogonError(ex);
        }

    }

    /**
     * The handshake frame holds a 4-byte magic number, a 4-byte body length, then a count byte and
     * that many entries, each a type byte, a 4-byte length and a payload. The method returns 0
     * until the whole frame is buffered.
     */
    private int handleHandShake(final byte[] buf, final int off, final int len) throws Exception {
        if (len < 8) {
            return 0;
        }
        if (BAIO.readInt(buf, off) != Constants.MAGIC_NUMBER) {
            throw new IOException("Unknown protocol");
        }
        final int msglen = BAIO.readInt(buf, off + 4);
        checkMessageLength(msglen, 8);
        if (len < msglen + 8) {
            return 0;
        }
        if (msglen > 0) {
            final int[] pos = { off + 8 };
            final int nbMsg = BAIO.readU8(buf, pos);
            for (int i = 0; i < nbMsg; i++) {
                final int msgType = BAIO.readU8(buf, pos);
                final int mlen = BAIO.readInt(buf, pos);
                // Each entry must fit inside the declared body. Example: with off 0 and a body
                // length of 20, pos is 14 after reading the count, type and length, so mlen may be
                // at most 14.
                if (mlen < 0 || mlen > off + 8 + msglen - pos[0]) {
                    throw new IOException("Invalid handshake message length " + mlen);
                }
                // Key exchange entries go to HandShake, and entries of any other type are skipped
                // by their length.
                if (msgType == CryptConstants.KEY_EXCHANGE) {
                    HandShake.readKeyInformation(this, buf, pos[0], mlen);
                } else if (log.isDebugEnabled()) {
                    log.debug("Received unknown message %d of size %d", msgType, mlen);
                }
                pos[0] += mlen;
            }
        }
        // The server's handshake reply is written only after the whole client frame has been
        // accepted.
        HandShake.writeHandShakeData(this, out);
        if (log.isDebugEnabled()) {
            log.debug("Handshake ok from " + this);
        }
        handShaken = true;
        return msglen + 8;
    }

    private void checkMessageLength(final int msglen, final int headerLen) throws IOException {
        // Example: with a maximum buffer of 65536 and a 4-byte header, any length above 65532 is
        // rejected. The last test keeps length plus header within an int.
        if (msglen < 0 || msglen > SrvPI._CLIENT_TCP_MAX_BUFFER_SIZE.getSize(server) - headerLen
                || msglen > Integer.MAX_VALUE - headerLen) {
            throw new IOException("Invalid message length " + msglen);
        }
    }

    @Override
    public String getIP() {
        try {
            return socket.getInetAddress().getHostAddress();
        } catch (final Exception ex) {
            return "?";
        }
    }

    @Override
    public String getHost() {
        final InetAddress addr = socket.getInetAddress();
        // The canonical name lookup may perform a reverse DNS query.
        return addr != null ? addr.getCanonicalHostName() : "?";
    }

    @Override
    public void kill() {
        // kill only closes the socket, without setting flags or notifying the server, unlike
        // close.
        Close.close(this.socket);
    }

    @Override
    public void close() {
        if (log.isDebugEnabled()) {
            log.debug("Closing " + this);
        }
        // closed is set first so the heartbeat handler and the logon timeout treat the session as
        // gone while the socket closes.
        closed = true;
        Close.close(this.socket);
        if (isLoggedOn()) {
            this.server.loggedOut(this);
        }
        // loggedOn is cleared after the server is notified, so a later onData no longer forwards
        // messages to the server.
        loggedOn = false;
    }

    @Override
    public void flush() throws IOException {
    }

    @Override
    public void receiveFrame(final byte[] frame, final int off, final int len, final boolean flush,
            final boolean isCopy) throws IOException {
        // The frame's 4-byte length prefix sits just before off and is written together with the
        // payload, so callers must keep those bytes in place.
        out.write(frame, off - 4, len + 4);
    }

    @Override
    public void recv(final byte[] header, final byte[] buf, final int off, final int len, final boolean flush)
            throws IOException {
        try {
            // The length field counts the header and payload minus its own 4 bytes. Example: a
            // 20-byte header with 100 payload bytes gives 116.
            BAIO.writeInt(len + header.length - 4, header, 0);
            out.write(header, buf, off, len);
        } catch (final java.nio.channels.ClosedChannelException e) {
            close();
            throw e;
        } catch (final IOException ioe) {
            log.info("Disconnecting client " + this + " because of " + ioe, ioe);
            close();
            throw ioe;
        }
    }

    @Override
    public boolean isProxy() {
        return isProxy;
    }

    public boolean wasLogged() {
        return wasLoggedOn;
    }

    public void setBuffer(final DataBuffer buffer) {
        this.buffer = buffer;
    }

    public DataBuffer getBuffer() {
        return buffer;
    }

    @Override
    public void dispose() throws Exception {
        close();
    }

}
