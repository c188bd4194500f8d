/*
 * Turns each block written through a PrintStream into one queue entry: the bytes are decoded with
 * the platform default charset, trimmed, given the prefix, logged, and dropped entirely if nothing
 * is left.
 */
package com.dorsavia.psrv.cli.tool.test;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * OutputStream, пишущий в очередь
 */
public class MQOutputStream extends OutputStream {
    private static final Log log = Logging.get(MQOutputStream.class);

    private final LinkedBlockingQueue<String> mq;
    private final String prefix;

    public MQOutputStream(LinkedBlockingQueue<String> mq, String prefix) {
        this.mq = mq;
        this.prefix = prefix;
    }

    @Override
    public void write( byte[] b, int off, int len ) {
        // For example "  done\n" becomes "done", while a block holding only "\r\n" trims to empty
        // and is not queued.
        String s = new String(b, off, len).trim();
        if( !s.isEmpty() ) {
            mq.add(prefix+s);
            log.info(s);
        }
    }

    @Override
    public void write( int b ) {
        // Only block writes are supported; a single-byte write throws.
        throw new RuntimeException("N/A");
    }
}
