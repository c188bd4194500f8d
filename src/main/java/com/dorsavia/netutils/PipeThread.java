/*
 * Copies a byte stream on its own thread into one output, or into two when a second is given,
 * flushing after every chunk read. The loop ends at end of stream, on a socket or other I/O error,
 * or after kill. Because kill and close only clear a flag, a thread blocked in read stops only
 * once that read returns. On a natural end it flushes the outputs and, unless
 * setCloseOnExit(false) was called, closes the input and outputs; after kill it returns without
 * flushing or closing.
 */
package com.dorsavia.netutils;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.util.Check;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

public class PipeThread extends Thread implements Closeable
{
    private static final Log log = Logging.get (PipeThread.class);
    private final InputStream in;
    private final OutputStream out1;
    private final OutputStream out2;
    private final int bufSize;
    // careful to ensure thread-safety
    private volatile boolean alive = true;
    /**
     * Set by kill so that run skips the end-of-loop flush and close.
     */
    private volatile boolean dieSilently;
    private volatile boolean closeOnExit = true;
    
    public PipeThread (final String threadName, final InputStream in, final OutputStream out1, final OutputStream out2, final int bufSize)
    {
        super (threadName);
        this.in = in;
        this.out1 = Check.notNull (out1);
        this.out2 = out2;
        this.bufSize = bufSize;
    }

    public void close ()
    {
        kill ();
    }

    public void kill ()
    {
        dieSilently = true;
        alive = false;
    }

    @Override
    public void run ()
    {
        final byte [] buf = new byte [bufSize];
        while (alive)
        {
            try
            {
                final int len = in.read (buf);
                // A read of zero or fewer bytes counts as end of stream; read only returns zero
                // when bufSize is 0.
                if (len > 0)
                {
                    out1.write (buf, 0, len);
                    out1.flush ();
                    if (out2 != null)
                    {
                        out2.write (buf, 0, len);
                        out2.flush ();
                    }
                }
                else
                    throw new EOFException ();
            }
            catch (EOFException eof)
            {
                break;
            }
            catch (SocketException eof)
            {
                break;
            }
            catch (IOException ioe)
            {
                log.error (ioe);
                break;
            }
        }
        if (dieSilently)
        {
            if (log.isDebugEnabled ()) log.debug ("Thread %s has been killed", getName ());
            return;
        }
        if (log.isDebugEnabled ())
        {
            log.debug ("Lost " + getName () + " connection");
        }
        try
        {
            out1.flush ();
            if (out2 != null)
                out2.flush ();
        }
        catch (IOException e)
        {
            log.error (e, e);
        }
        if (closeOnExit)
            closeAll ();
    }

    private void closeAll ()
    {
        Close.close (in);
        Close.close (out1);
        if (out2 != null)
            Close.close (out2);
    }

    /**
     * Only takes effect if called before run reaches its closing step.
     */
    public void setCloseOnExit (boolean closeOnExit)
    {
        this.closeOnExit = closeOnExit;
    }
}
