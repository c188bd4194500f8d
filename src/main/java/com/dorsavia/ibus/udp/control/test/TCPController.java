/*
 * Client control over a TCP connection. The acknowledgements and rerequests built by the base
 * class are written to the socket, while a background thread reads length-prefixed resent packets
 * and passes each one, header included, to the input. A stream end stops the reader quietly, and
 * other IO errors are rethrown as unchecked.
 */
package com.dorsavia.ibus.udp.control.test;

import com.dorsavia.ibus.udp.UDPInput;
import com.dorsavia.ibus.udp.control.AbstractClientControl;
import com.dorsavia.io.IO;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Test controller - connects to TCP Control instead of rerequesting synchronously/asynchronously
 */
public class TCPController extends AbstractClientControl implements Runnable {

    private final Thread thread;
    private Socket sock;
    private InputStream in;
    private OutputStream out;

    public TCPController(String host, int port, UDPInput udp) throws IOException {
        super(udp);
        sock= new Socket(host, port);
        in= new BufferedInputStream(sock.getInputStream());
        out= sock.getOutputStream();
        thread= new Thread(this, "TCPController");

        thread.start();
    }

    @Override
    public void run() {
        try {
            while (!disposed) {
                // The size covers the 4-byte sequence number plus the payload, as the server
                // writes them.
                int size= IO.readShort(in);
                byte[] buf= new byte[size];
                IO.readFully(in, buf);
                udp.handleMissingPacket(buf, true);
            }
        } catch (EOFException e) {
            // connection closed
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void write(byte[] msg) throws IOException {
        out.write(msg);
        // Each 9-byte message is written in one call and flushed so it leaves at once.
        out.flush();
    }
}
