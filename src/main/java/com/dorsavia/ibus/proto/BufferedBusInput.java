package com.dorsavia.ibus.proto;

import com.dorsavia.ibus.clt.tcp.RawDataListener;
import com.dorsavia.io.BAIO;
import com.dorsavia.io.IO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.thrpt.ThroughputLogger;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads length-prefixed ibus frames from an InputStream and hands whole
 * messages to a RawDataListener.
 * Does not implement reconnect, "startup thread", etc.
 */

public class BufferedBusInput implements Closeable {
    private static final Log log = Logging.get(BufferedBusInput.class); 
    
    public static final int MAX_BUF_SIZE = 1024 * 1024;
    public static final int DEFAULT_BUF_SIZE = 16*1024;
    private static final int DEFAULT_EXTRA_ROOM = 512;

    // ------ fields -------

    private InputStream in;
    private final RawDataListener lis;
    private int pos,count; // readpos, data size
    private final byte[] buf;
    private final int bufSize;
    private boolean enableTimestamps; /* default: disabled */
    private long millis, nanos;
    private long bytesReceived;
    private String name;
    private volatile boolean closed; 
    
    // ----- construction ------

    public BufferedBusInput(final RawDataListener lis) {
       this(lis, DEFAULT_BUF_SIZE, DEFAULT_EXTRA_ROOM);
    }

    public BufferedBusInput(final RawDataListener lis, final int bufSize, final int extraRoom) {
        // bufSize must hold at least one 11-byte length prefix plus header, or iterate could never
        // gather the start of a frame.
        if (bufSize < 11)
            throw new IllegalArgumentException("Ridiculously small buffer size: " + bufSize);
        if (bufSize < 1024)
            log.warn("Buffer size is low: " + bufSize);
        this.lis = lis;
        this.bufSize = bufSize;
        this.buf = new byte[bufSize + extraRoom]; // extra room for message + 4 byte
                                                 // header that needs to wait
                                                 // because no further reads
                                                 // would be possible
    }

    /**
     * With reset false, bytes already buffered are kept and parsing continues from the new stream.
     */
    public void setInputStream(final InputStream in, final boolean reset) {
        this.in = in;
        if (reset) {
            pos=0;
            count=0;
        }
    }
    
    /** Reads and dispatches a single frame. */
    public void iterate() throws IOException {
        final int MIN_BUF_SIZE = Header.FRAME_LENGTH;

        // ensure MIN_BUF_SIZE bytes are in buffer
        while (count - pos < MIN_BUF_SIZE) {
            // Fewer than 11 free bytes remain after count, so the unread tail moves to the front
            // to make room for the next read.
            if (this.buf.length - count < MIN_BUF_SIZE) {
                System.arraycopy(this.buf, pos, this.buf, 0, count - pos);
                count -= pos;
                pos = 0;
            }

            // Bulk reads fill only up to bufSize. Once count is in the extra room, read just
            // enough to complete the 11 bytes. read may return fewer bytes than asked, so the loop
            // repeats.
            if (count < bufSize) {
                count += read(this.buf, count, bufSize - count);
            } else {
                // read only up to the next 11 byte frame header
                count += read(this.buf, count, MIN_BUF_SIZE - (count - pos));
            }
        }

        // Read msg length in frame header
        final int len = BAIO.readInt(this.buf, pos);
        // len covers header and body, not the 4-byte prefix itself.
        if (len < 0 || len > Header.MAX_MSG_LENGTH) {
            throw new IOException("Invalid message length: " + len + " (max " + Header.MAX_MSG_LENGTH + ")");
        }
        pos+=4;
        
        // The message is dispatched in place with isCopy false. The listener must copy any bytes
        // it keeps, because buf is overwritten by the next iterate.
        if (count - pos >= len)
        {
            // full message in buffer - send
            dispatch(this.buf, pos, len, false);
            pos += len;
            // The buffer is drained, so restart at 0 instead of compacting later.
            if (pos == count) {
                count = pos = 0;
            }
        } else if (this.buf.length - pos >= len) {
            // next message in buffer would fit - wait at end of buffer 
            // (instead of at guaranteed end of current read)
            IO.readFully(in, this.buf, count, len - (count - pos));
            timestamp();
            count = pos + len;
            dispatch(this.buf, pos, len, false);
            pos += len;
            if (pos == count) {
                count = pos = 0;
            }
        } else {
            // This is only a warning; the hard limit is MAX_MSG_LENGTH, checked above.
            if (len > MAX_BUF_SIZE)
            {
                log.warn("Received big message: len="+len); // only warn, the message is still read and dispatched
            }
            
            // message across boundaries and does not fit into existing buffer - allocate new temp buffer
            final byte[] data = new byte[len + 4]; // make room for header
            // Copies the 4-byte prefix plus the part already buffered. E.g. pos=16000,
            // count=16200, len=20000 copies 204 bytes and reads 19800 more at offset 204.
            System.arraycopy(this.buf, pos - 4, data, 0, count - pos + 4);
            IO.readFully(in, data, count - pos + 4, len - (count - pos));
            timestamp();
            dispatch(data, 4, len, true); // skip the 4 byte length prefix, only contents are handed to the listener
            // Every buffered byte belonged to this message, so buf is now empty.
            count = pos = 0;
        }
    }

    /**
     * The prefix is counted too. Listener exceptions are logged and swallowed, so one bad message
     * does not stop reading.
     */
    private void dispatch(final byte[] data, final int offset, final int length, final boolean isCopy) {
        this.bytesReceived += 4 + length; //4 is header length        
        try {
            this.lis.onData(data, offset, length, isCopy);
        } catch (final Exception e) {
            log.error("Error in RawDataListener " + this.lis, e);
        }
    }

    /**
     * Records the time of the latest read; the values stay unchanged while timestamps are
     * disabled.
     */
    private void timestamp() {
        if (enableTimestamps) {
            millis = System.currentTimeMillis();
            nanos = System.nanoTime();
        }
    }

    private int read(final byte[] buf, final int off, final int len) throws IOException {
        final int read = in.read(buf, off, len);
        timestamp();
        // End of stream surfaces as EOFException rather than as -1 added to count.
        if (read < 0)
            throw new EOFException();
        return read;
    }

    @Override
    public void close() {
    	// Does not close the InputStream; it only drops the reference and makes isAlive return
    	// false.
    	this.closed = true;
    	this.in = null;
    	this.count = this.pos = 0;
    }

    // ---- accessors -----

    public long getMillis() {
        return millis;
    }

    public long getNanos() {
        return nanos;
    }

    public void setEnableTimestamps(final boolean b) {
        enableTimestamps = b;
    }

    public void enableThroughputLogger(final ThroughputLogger mgr, final long burstThreshold, final long logPeriod) {
        final BufferedBusInputAdapter adapter = new BufferedBusInputAdapter(this, mgr, burstThreshold, logPeriod); 
        adapter.setVerb("received");
        // The byte counter is shown in MiB, dividing by 1048576.
        adapter.setCounterUnit("MiB", 1024L*1024L);
        mgr.register(adapter);
    }
    
    public long getBytesReceived() {
		return this.bytesReceived;
	}
    
    public boolean isAlive() {
    	return !this.closed;
    }
    
    public void setName(final String name) {
    	this.name = name;
    }
    
    public String getName() {
    	return this.name;
    }
}
