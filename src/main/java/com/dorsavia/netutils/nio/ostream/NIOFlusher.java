package com.dorsavia.netutils.nio.ostream;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.PropertyInfo;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Flushes NIO client output streams when write buffers are in use.
 * Acts as a single thread for flushing the output streams of all clients.
 */
public class NIOFlusher implements Runnable
{
    private static final Log log = Logging.get(NIOFlusher.class);

    public static interface PI
    {
        public static final PropertyInfo SLOW_TIMEOUT = PropertyInfo.PIB.duration("slowClientTimeout").def("100ms").desc(
                "Specifies the maximum duration to wait when no data can be flushed because of slow clients.");
    }

    /**
     * Streams enqueue themselves when they start buffering. A stream's notified flag keeps it from
     * being enqueued again until it is fully drained.
     */
    private LinkedBlockingQueue<NonBlockingOutputStream> fifo = new LinkedBlockingQueue<NonBlockingOutputStream>();
    private long slowClientTimeout;
    /**
     * Used only by the flusher thread. When false there are no slow clients and the thread blocks
     * on take(); when true it polls with slowClientTimeout.
     */
    private boolean busy;
    private volatile boolean killed;

    /**
     * Streams whose buffers could not be emptied. Because this is a set, a stream added twice is
     * still retried once per pass.
     */
    private final HashSet<NonBlockingOutputStream> slow = new HashSet<NonBlockingOutputStream>();
    private final Thread thread;

    public NIOFlusher(final long slowClientTimeout)
    {
        this.slowClientTimeout = slowClientTimeout;
        this.thread = new Thread(this, "NIOFlusher");
        thread.start();
    }

    void notifyData(final NonBlockingOutputStream client)
    {
        fifo.offer(client);
    }

    @Override
    public void run()
    {
        // Only an interrupt after stop() ends the loop; any other failure is logged and the next
        // iteration runs.
        while (true)
        {
            try
            {
                iterate();
            }
            catch (final InterruptedException e)
            {
                // An interrupt that did not come from stop() is ignored.
                if (killed)
                    break;
            }
            catch (final Throwable t)
            {
                log.error(t, t);
            }
        }
    }

    /**
     * flush fifo
     * @throws IOException
     * @throws InterruptedException
     */
    private void iterate() throws InterruptedException, IOException
    {
        if (busy)
        {
            // First: flush fifo
            NonBlockingOutputStream client;
            while ((client = fifo.poll()) != null)
            {
                // flush client, add it to slow clients if client could not be flushed completely
                if (!client.writeToChannel())
                    addSlowClient(client);
            }
            // flush slow clients
            if (flushSlowClients())
                // if no more clients are waiting, there is nothing to do ...
                return;
            // ... wait for a timeout or till a new client notifies new data
            if ((client = fifo.poll(slowClientTimeout, TimeUnit.MILLISECONDS)) != null && !client.writeToChannel())
                addSlowClient(client);
        }
        else
        {
            // wait till a new client notifies new data
            final NonBlockingOutputStream client = fifo.take();
            // flush this client, add it to slow clients if client could not be flushed completely
            if (client.writeToChannel())
                // completed ...
                return;
            busy = true;
            addSlowClient(client);
        }
    }

    /**
     * @return true if no more slow clients are pending
     */
    private boolean flushSlowClients()
    {
        final Iterator<NonBlockingOutputStream> i = slow.iterator();
        while (i.hasNext())
        {
            final NonBlockingOutputStream c = i.next();
            try
            {
                // flush slow client, remove client from slow clients if client could be flushed completely
                if (c.writeToChannel())
                    i.remove();
            }
            catch (final IOException e)
            {
                // A client whose write fails leaves the slow set and is not retried.
                i.remove();
            }
        }
        if (slow.size() == 0)
        {
            if (log.isDebugEnabled())
                log.debug("No more slow clients");
            busy = false;
            return true;
        }
        return false;
    }

    /**
     * Add client to slow client list for later flushing.
     */
    private void addSlowClient(final NonBlockingOutputStream client)
    {
        if (log.isDebugEnabled())
            log.debug("Adding slow client " + client);
        slow.add(client);
    }

    public void stop()
    {
        // Set before the interrupt so run() sees it when the InterruptedException arrives.
        this.killed = true;
        thread.interrupt();
    }


}
