/*
 * Factories that create a PipeThread, start it at once and return it, so the caller can later kill
 * it; pipe is tee with no second output.
 */
package com.dorsavia.netutils;

import java.io.InputStream;
import java.io.OutputStream;

public class Pipes
{
    public static PipeThread pipe (final String name, final InputStream in, final OutputStream out, final int bufSize)
    {
        return tee (name, in, out, null, bufSize);
    }

    public static PipeThread tee (final String name, final InputStream in, final OutputStream out1, final OutputStream out2, final int bufSize)
    {
        PipeThread thread = new PipeThread (name, in, out1, out2, bufSize);
        thread.start ();
        return thread;
    }
}
