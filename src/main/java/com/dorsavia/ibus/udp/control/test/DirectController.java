/*
 * Links a client input directly to a packet sender in the same process, with no network control
 * channel. Each rerequest is expanded into one resend per sequence number. The resend runs on the
 * caller's thread, or, in multithreaded mode, is queued for a low-priority background thread.
 * Resent packets come back through receiveMissedPacket and reach the input with any header
 * stripped. Acknowledgements go straight to the sender.
 */
package com.dorsavia.ibus.udp.control.test;

import com.dorsavia.ibus.udp.MissedPacketHandler;
import com.dorsavia.ibus.udp.PacketSender;
import com.dorsavia.ibus.udp.UDPController;
import com.dorsavia.ibus.udp.UDPInput;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Test controller - allows rerequesting synchronously or asynchronously (in a separate thread).
 */
public class DirectController implements UDPController, MissedPacketHandler {
    private final static Log log = Logging.get(DirectController.class);

    private final PacketSender out;
    private final UDPInput in;
    /**
     * Used only in multithreaded mode. Its default capacity is Integer.MAX_VALUE, so offer in
     * practice never rejects a request.
     */
    private final BlockingQueue<Integer> reqs= new LinkedBlockingQueue<Integer>();
    private final boolean multithreaded;
    private volatile boolean disposed;
    private Thread thread;

    public DirectController(PacketSender out, UDPInput in, boolean multithreaded) {
        this.out = out;
        this.in = in;
        this.multithreaded= multithreaded;
        if (multithreaded) {
            thread= new Thread(new Runnable() { public void run() {
                processRequests();
            }}, "DirectControlReq");

            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    @Override
    public void rerequest(final int first, final int last) throws IOException {
        if (first > last)
            throw new IllegalArgumentException("first > last");

        // The range is inclusive, so first=3 and last=5 resend packets 3, 4 and 5.
        for (int i= first; i <= last; i++)
            if (multithreaded)
                reqs.offer(i);
            else
                doPacket(i);
    }

    @Override
    public void acknowledge(int lastSeqNum) {
        out.acknowledge(lastSeqNum);
    }

    /**
     * The interrupt from dispose wakes a blocked take. The InterruptedException is swallowed, and
     * the loop then rechecks disposed and exits.
     */
    public void processRequests() {
        while (!disposed)
            try {
                doPacket(reqs.take());
            } catch (InterruptedException e) {
            } catch (IOException e) {
                log.error(e, e); //we should not have a reason to throw
            }
    }

    private void doPacket(int i) throws IOException {
        // Passing this as the handler routes the resent packet back through receiveMissedPacket.
        out.resendPacket(i, this);
    }

    @Override
    public void dispose() {
        disposed= true;
        // The thread is null in single-threaded mode.
        if (thread != null)
            thread.interrupt();
    }

    @Override
    public void receiveMissedPacket(int seqnum, byte[] packet, int off, int len, boolean isCopy, boolean includesHeader) {
        // For example, off=0 and len=100 become off=6 and len=94.
        if (includesHeader) {
            // skip the 4-byte sequence number and the 2-byte header
            in.handleMissingPacket(seqnum, packet, off+4+2, len-4-2, isCopy);
        } else {
            in.handleMissingPacket(seqnum, packet, off, len, isCopy);
        }
    }
}
