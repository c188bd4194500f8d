/*
 * Builds and sends the client's two fixed 9-byte control messages: an acknowledgement (type 12
 * with one int) and a rerequest (type 13 with a first and last int). Subclasses supply the
 * transport through write. Each message reuses one buffer, so the methods are synchronized to keep
 * two callers from overwriting it. After dispose, rerequest fails with EOFException, while
 * acknowledge still sends.
 */
package com.dorsavia.ibus.udp.control;

import com.dorsavia.ibus.udp.UDPController;
import com.dorsavia.ibus.udp.UDPInput;
import com.dorsavia.io.BAIO;

import java.io.EOFException;
import java.io.IOException;

public abstract class AbstractClientControl implements UDPController {

    protected final UDPInput udp;

    private final byte[] ack;
    private final byte[] rrq;
    protected boolean disposed;


    public AbstractClientControl(UDPInput udp) {
        this.udp= udp;

        // both messages are sent with the same fixed size, the server reads 9 bytes per request
        ack = new byte[1+4+4];
        ack[0]= 12;
        rrq = new byte[1+4+4];
        rrq[0]= 13;
    }

    @Override
    public synchronized void acknowledge(int lastSeqNum) {
        // Offset 1 skips the type byte, so the int fills bytes 1 to 4.
        BAIO.writeInt(lastSeqNum, ack, 1);
        try {
            write(ack);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public synchronized void rerequest(int first, int last) throws IOException {
        if (disposed)
            throw new EOFException("Cannot rerequest, connection is shutting down");
        BAIO.writeInt(first, rrq, 1);
        // The second int fills bytes 5 to 8, the end of the 9-byte buffer.
        BAIO.writeInt(last, rrq, 5);
        write(rrq);
    }

    protected abstract void write(byte[] msg) throws IOException;

    @Override
    public synchronized void dispose() {
        disposed= true;
    }
}
