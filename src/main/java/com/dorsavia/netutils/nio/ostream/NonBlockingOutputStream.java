/*
 * Buffers writes to a non-blocking SocketChannel so the writing thread never blocks on a slow
 * client. Each write first tries the channel directly. Bytes the socket will not take go into a
 * fixed main buffer and, once that is full, into one overflow buffer of maxBufSize, and the stream
 * then registers once with the NIOFlusher. The flusher thread calls writeToChannel until both
 * buffers drain. A one-permit semaphore keeps writers and the flusher out of the buffers at the
 * same time, and the flusher only tries it, so it never waits on a writer.
 */
package com.dorsavia.netutils.nio.ostream;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Semaphore;

public class NonBlockingOutputStream extends OutputStream
{
    private static final Log log = Logging.get(NonBlockingOutputStream.class);
    /**
     * Total zero-byte channel writes allowed in one flush call before giving up.
     */
    private static final int MAX_WRITE_FAILURES = 2;
    private final SocketChannel channel;
    private final ByteBuffer main;
    private final int maxBufSize;
    /**
     * Overflow buffer: null until main is full, allocated at the full maxBufSize, and dropped once
     * drained.
     */
    private ByteBuffer big;
    /**
     * Single permit guarding main, big, empty and notified.
     */
    private final Semaphore lock = new Semaphore(1, false);
    private final NIOFlusher flusher;
    /**
     * True while the stream is queued with the flusher, so it is handed over only once per
     * backlog.
     */
    private boolean notified;
    /**
     * True when nothing is buffered; only then may new bytes go straight to the channel, which
     * keeps bytes in order.
     */
    private boolean empty = true;

    public NonBlockingOutputStream(final SocketChannel channel, final int mainBufSize, final int maxBufSize,
            final NIOFlusher flusher)
    {
        this.channel = channel;
        this.maxBufSize = maxBufSize;
        this.flusher = flusher;
        main = ByteBuffer.allocate(mainBufSize);
        big = null;
    }

    @Override
    public void write(final int b) throws IOException
    {
        write(new byte[]
        { (byte) b });
    }

    /**
     * Writes head and then the slice under one lock hold, so no other writer's bytes land between
     * them.
     */
    public void write(final byte[] head, final byte[] b, final int off, final int len)
            throws IOException
    {
        try
        {
            lock.acquire();
        }
        catch (final InterruptedException e)
        {
            // Interrupted while waiting for the lock: reported as an IO error and nothing is
            // written.
            throw new InterruptedIOException();
        }
        try
        {
            write0(head, 0, head.length);
            write0(b, off, len);
        }
        finally
        {
            lock.release();
        }
    }


    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException
    {
        try
        {
            lock.acquire();
        }
        catch (final InterruptedException e)
        {
            throw new InterruptedIOException();
        }
        try
        {
            write0(b, off, len);
        }
        finally
        {
            lock.release();
        }
    }

    private void write0(final byte[] b, int off, int len) throws IOException
    {
        // Drains earlier buffered bytes first; new bytes may bypass the buffers only if all of
        // them went out.
        if (!empty)
           writeToChannel0();
        if (empty)
        {
            final int consumed = writeImmediately(b, off, len, main);
            if (empty)
                // write operation has been completed
                return;
            if (log.isDebugEnabled())
                log.debug("Couldn't write everything");
            // consumed counts bytes copied into main, sent or not. Example: main 512, len 1000;
            // 512 copied, 200 sent, 200 more copied, then the channel takes 0, so consumed is 712
            // and 288 bytes remain for the buffers.
            off += consumed;
            len -= consumed;
        }
        try
        {
            // big is in use (post 1)
            if (big != null)
            {
                big.put(b, off, len);
                return;
            }

        }
        catch (final BufferOverflowException e)
        {
            // full (post 1)
            log.error("Closing client connection because buffer size (%d) exceeded.", maxBufSize);
            // Overflowing maxBufSize closes the connection and rethrows the overflow to the
            // writer.
            close();
            throw e;
        }
        // big is not in use (post 2)

        final int rem = main.remaining();
        // fits in main buf (post 3)
        if (rem >= len)
            main.put(b, off, len);
        else
        // too big for main
        {
            // Fills main's last rem bytes and puts the rest into a fresh big buffer. Example: rem
            // 100, len 288 puts 100 in main and 188 in big.
            big = ByteBuffer.allocate(maxBufSize);
            try
            {
                if (rem > 0)
                {
                    main.put(b, off, rem);
                    big.put(b, off + rem, len - rem);
                }
                else
                    big.put(b, off, len);
            }
            catch (final BufferOverflowException e)
            {
                close();
                throw e;
            }
        }
        // Asks the flusher to drain this stream, at most once until the buffers are empty again.
        notifyData();
    }

    private int writeImmediately(final byte[] b, int off, int len, final ByteBuffer buf) throws IOException
    {
        if (!empty)
            throw new IllegalStateException("Must be called only when empty");
        int consumed = 0;
        // Keeps going while input remains or main holds unsent bytes, and stops as soon as the
        // channel accepts nothing.
        while (len > 0 || buf.position() > 0)
        {
            final int max = Math.min(len, buf.remaining());
            buf.put(b, off, max);
            consumed += max;
            len -= max;
            off += max;
            buf.flip();
            final int written = channel.write(buf);
            // compact moves unsent bytes to the front and returns the buffer to filling mode.
            buf.compact();
            if (written == 0)
                break;
        }
        // Anything left in the buffer marks the stream non-empty for later writes and the flusher.
        if (buf.position() > 0)
            empty = false;
        return consumed;
    }

    private void notifyData()
    {
        if (!notified)
        {
            notified = true;
            flusher.notifyData(this);
        }
    }

    boolean writeToChannel() throws IOException
    {
        // tryAcquire so the flusher never blocks behind a writer; false makes it treat the stream
        // as still pending.
        if (lock.tryAcquire())
        {
            try
            {
                return writeToChannel0();
            }
            finally
            {
                lock.release();
            }
        }
        else
            return false;
    }

    private boolean writeToChannel0() throws IOException
    {
        // main is flushed before big because it holds older bytes. Only when both are empty are
        // empty and notified reset, which lets writes bypass the buffers and notify again.
        if (flush(main, channel))
            if (big == null)
            {
                notified = false;
                empty = true;
                return true;
            }
            else
            {
            if (flush(big, channel))
            {
                // Drops the overflow buffer so its memory can be freed; the next overflow
                // allocates a new one.
                big = null;
                notified = false;
                empty = true;
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if buf is empty
     */
    private static boolean flush(final ByteBuffer buf, final SocketChannel channel) throws IOException
    {
        // flip switches to draining; the compact below restores filling mode and keeps unsent
        // bytes at the front.
        buf.flip();
        int failCount = 0;
        while (buf.hasRemaining())
        {
            // Each zero-byte write counts toward MAX_WRITE_FAILURES for the whole call, not just
            // consecutive ones.
            final int r = channel.write(buf);
            // channel is not ready, check if we break out ...
            if (r == 0)
                if (++failCount == MAX_WRITE_FAILURES)
                    break;
        }
        buf.compact();
        return buf.position() == 0;
    }

    @Override
    public void close() throws IOException
    {
        // Closes only the channel; buffered bytes are dropped.
        channel.close();
    }
}
