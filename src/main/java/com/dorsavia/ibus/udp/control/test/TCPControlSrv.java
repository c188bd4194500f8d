/*
 * Control server over TCP. One thread accepts connections, and each accepted socket becomes a
 * Client thread that reads 9-byte messages and passes them to handle. Missed-packet requests are
 * answered by resending packets from the transport through the client's buffered output, framed
 * with a length and a sequence number when no header is included, and flushed once per range.
 * Dispose stops accepting by closing the server socket.
 */
package com.dorsavia.ibus.udp.control.test;

import com.dorsavia.ibus.udp.Transport;
import com.dorsavia.ibus.udp.control.AbstractServerControl;
import com.dorsavia.ibus.udp.control.UDPClient;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPControlSrv extends AbstractServerControl {
    private static final Log log = Logging.get(TCPControlSrv.class);

    private final ServerSocket srv;
    private final Runnable acceptLoop;
    private Thread thread;

    public TCPControlSrv(Transport udp, int port) throws IOException {
        super(udp);
        srv= new ServerSocket(port);
        acceptLoop = new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        };
        thread= new Thread(acceptLoop, "TCPControlSrv");
        thread.start();
    }


    public void acceptLoop() {
        try {
            while (!disposed) {
                // accept blocks until a connection arrives. Closing srv in dispose makes it throw,
                // which ends the loop without logging.
                addClient(new Client(srv.accept()));
            }
        } catch (IOException e) {
            if (!disposed)
                log.error(e);
        }
    }

    @Override
    protected void shutdownClient(UDPClient client) {
        try {
            ((Client)client).close();
        } catch (IOException e) {
        }
    }

    @Override
    protected void sendMissedPackets(UDPClient client, int first, int last) throws IOException {
        Client c = (Client) client;
        // The range is clamped to what the transport has sent. For example, a request for 10 to 20
        // when the transport is at 15 resends 10 to 15.
        int end = Math.min(last, udp.getSeqNum());
        for (int i= first; i <= end && !c.isClosed(); i++) {
            try {
                udp.resendPacket(i, c);
            } catch (Exception ex) {
                log.error(ex, ex);
                // Closing the client makes isClosed true, which ends the loop.
                c.close();
            }
        }
        // The output is buffered, so one flush sends the whole range.
        c.out.flush();
    }

    @Override
    public void dispose() throws Exception {
        super.dispose();
        // Interrupting does not unblock a plain ServerSocket.accept, but closing the socket does.
        thread.interrupt();
        srv.close();
    }

    /**
     * Each client is its own reader thread and starts itself at the end of the constructor.
     */
    private class Client extends Thread implements UDPClient {
        private final byte[] buf;
        private final InputStream in;
        private final OutputStream out;
        private final Socket sock;
        private int seqNum;
        private boolean closed;

        public Client(Socket sock) throws IOException {
            super("TCPControlSrv.Client");
            this.sock = sock;
            // Sized to the 9-byte messages the client sends.
            buf= new byte[1+4+4];

            in= new BufferedInputStream(sock.getInputStream());
            out= new BufferedOutputStream(sock.getOutputStream());
            start();
        }

        public void close() throws IOException {
            closed= true;
            sock.close();
        }

        @Override
        public void run() {
            try {
                while (!disposed) {
                    IO.readFully(in, buf);
                    // buf is reused for every message, so handle must finish with it before the
                    // next read.
                    handle(this, buf,0);
                }
            } catch (IOException e) {
                if (!disposed)
                    log.error(e);
            }
        }

        @Override
        public int getSeqNum() {
            return seqNum;
        }

        @Override
        public void setSeqNum(int seqNum) {
            this.seqNum = seqNum;
        }

        @Override
        public boolean isClosed() {
            return closed;
        }

        @Override
        public void receiveMissedPacket(int seqnum, byte[] packet, int off, int len, boolean isCopy, boolean includesHeader) throws IOException {
            // Writes the frame TCPController reads: the short is the payload plus 4 sequence
            // bytes. For example, len=100 writes 104, then the sequence number, then the 100
            // bytes.
            if (!includesHeader) {
                IO.writeShort(out, len + 4);
                IO.writeInt(out, seqnum);
            }
            out.write(packet, off, len);
        }

        @Override
        public void dispose() throws Exception {
            disposed= true;
            close();
        }
    }
}
