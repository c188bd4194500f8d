/*
 * Records packets into a new, optionally gzipped file as records of an 8-byte millisecond
 * timestamp, a 2-byte type, a 4-byte length and the payload. Writes pass through an
 * AsyncOutputStream tied to a private event queue, and a timer flushes it periodically when the
 * flush period is positive. META (1) and TEXT (2) are predefined; addType hands out further ids
 * and writes a META record naming each, which BinaryLogDecoder reads back. A write or flush
 * failure disposes the log, after which packets are dropped without error.
 */
package com.dorsavia.netutils.binlog.impl;

import com.dorsavia.event.EventQueueBuilder;
import com.dorsavia.event.IEventQueue;
import com.dorsavia.io.BAIO;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.netutils.binlog.BinaryLog;
import com.dorsavia.netutils.io.AsyncOutputStream;
import com.dorsavia.timer.Task;
import com.dorsavia.timer.Timer;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.IntHashMap3;
import com.dorsavia.util.IntMap;
import com.dorsavia.util.PropertyInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

public class AsyncBinaryLog implements BinaryLog
{
    /**
     * Defaults are 2MB for the async buffer and 10s between flushes; a period of 0 or less leaves
     * no flush timer.
     */
    private static final PropertyInfo BUFFER_SIZE = PropertyInfo.PIB.size ("AsyncBinaryLog.bufferSize").def ("2MB");
    private static final PropertyInfo FLUSH_PERIOD = PropertyInfo.PIB.duration ("AsyncBinaryLog.flushPeriod").def ("10s");

    private static final Log log = Logging.get (AsyncBinaryLog.class);

    private final IEventQueue queue;
    private final OutputStream out;
    /**
     * Starts at 32 so the first id from addType is 33 and its ids never clash with META or TEXT.
     */
    private final AtomicInteger counter = new AtomicInteger (32);
    final static int META = 1;
    final static int TEXT = 2;
    private final IntMap<String> types = new IntHashMap3<String> (128);
    private final Map<String, Integer> typesByName = new HashMap<String, Integer> (128);
    /**
     * Shared by every record, so writeHeader must only run under the object lock; only 14 of its
     * bytes are used.
     */
    private final byte [] header = new byte [24];
    private Task flushTask;
    private final File file;
    private boolean disposed = false;
    private Timer timer;

    public AsyncBinaryLog (File file, boolean gzip) throws IOException
    {
        this (file, gzip, 50);
    }

    public AsyncBinaryLog (File file, boolean gzip, long maxlag) throws IOException
    {
        this.file = file;

        // An existing file raises IllegalArgumentException before anything is opened, so each log
        // writes a fresh file.
        if (file.exists ())
            throw new IllegalArgumentException ("File already exists: " + file.getAbsolutePath ());

        queue = new EventQueueBuilder ().name ("AsyncBinaryLog-" + file.getName ()).lowLatency (false).capacity (8192).maxPollTime (5, TimeUnit.MILLISECONDS).daemon (true).get ();
        OutputStream fileOut = new FileOutputStream (file);

        if (gzip)
            fileOut = new GZIPOutputStream (fileOut);

        AsyncOutputStream asyncOutputStream = new AsyncOutputStream (fileOut, (int) BUFFER_SIZE.getSize (), queue);
        asyncOutputStream.getDataBuffer ().setMaxLag (maxlag);
        out = asyncOutputStream;
        types.put (META, "META");
        types.put (TEXT, "TEXT");

        long flush = FLUSH_PERIOD.getDuration ();
        if (flush > 0)
        {
            timer = Timer.getInstance ("Flusher-" + file.getName ());

            flushTask = timer.schedulePeriodic (flush, new Runnable ()
            {
                public void run ()
                {
                    flush ();
                }
            });
        }

        log.info ("Capturing binary data in " + file.getAbsolutePath ());
    }

    public void log (int packetType, byte[] buf)
    {
        log (packetType, buf, 0, buf.length);
    }

    public synchronized void log (final int packetType, final byte[] buf, final int off, final int len)
    {
        if (!disposed)
        {
            if (!types.containsKey (packetType))
                throw new IllegalArgumentException ("Unknown packet type: " + packetType);

            try
            {
                // Header and payload are written under one lock, so records from different threads
                // never interleave.
                writeHeader (packetType, len);
                out.write (buf, off, len);
            }
            catch (Exception ex)
            {
                log.error (ex, "Stopping capture in %s because of %s", file.getAbsolutePath (), ex);
                Dispose.dispose (this);
            }
        }
    }

    public synchronized int addType (String name, Properties info)
    {
        // The id is taken before the duplicate check, so the same name registered twice gets two
        // ids; types keeps both, typesByName only the newer one.
        final int type = counter.incrementAndGet ();
        types.put (type, name);

        if (typesByName.put (name, type) != null)
            log.warn ("Got several packet types named '%s' in %s", name, file.getAbsolutePath ());

        // TODO: serialize 'info' ..
        byte [] buf = new byte [1024];
        int len = 0;

        // META payload: the new id as unsigned 16 bits at offset 0, then the name from offset 2,
        // the layout BinaryLogDecoder.handleMeta reads.
        len += BAIO.writeU16 (type, buf, 0);
        len += BAIO.writeString (name, buf, 2);

        // After dispose the id is still returned, but no META record is written.
        log (META, buf, 0, len);
        return type;
    }

    private void writeHeader (int type, int length) throws IOException
    {
        // [ long time ] [ short type ] [ int length ] [ data ]
        BAIO.writeLong (System.currentTimeMillis (), header, 0);
        BAIO.writeShort (type, header, 8);
        BAIO.writeInt (length, header, 10);
        // A 100-byte packet of type 33 thus becomes 14 header bytes followed by its 100 payload
        // bytes.
        out.write (header, 0, 14);
    }

    /**
     * Runs on the timer thread; the lock keeps it from flushing in the middle of a record.
     */
    private synchronized void flush ()
    {
        try
        {
            out.flush ();
        }
        catch (Exception ex)
        {
            log.error (ex, "Stopping capture in %s because of %s", file.getAbsolutePath (), ex);
            Dispose.dispose (this);
        }
    }

    public String typeToString (int type)
    {
        return types.get (type);
    }

    public int StringtoType (String type)
    {
        Integer id = typesByName.get (type);
        if (id == null)
            throw new IllegalArgumentException ("Unknown packet type: " + type);
        return id;
    }

    public void log (String message)
    {
        // Encoded with the platform default charset, which BasicHandler also uses to decode TEXT
        // payloads.
        log (TEXT, message.getBytes ());
    }

    @Override public synchronized void dispose () throws IOException
    {
        if (disposed)
            return;
        disposed = true;
        log.info ("Stopping binary data capture for " + file.getAbsolutePath ());
        // The periodic flush is stopped before the stream closes, and the queue is synced after
        // the close, before it and the timer are disposed.
        Dispose.dispose (flushTask);
        Close.close (out);
        queue.sync ();
        Dispose.dispose (new Disposeable[] {queue, timer});
    }
}
