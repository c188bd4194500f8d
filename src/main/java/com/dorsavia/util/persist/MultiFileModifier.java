/*
 * Broadcasts every append and overwrite to each wrapped modifier in array order. An IOException
 * from one modifier is logged and skipped, so the remaining modifiers still receive the write and
 * the copies may end up different.
 */
package com.dorsavia.util.persist;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ffs.FileModifier;

import java.io.IOException;

/**
 * A file modifier that propagates all modifications to several FileModifier instances.
 */
public class MultiFileModifier implements FileModifier {

    private final static Log log = Logging.get(MultiFileModifier.class);

    private final FileModifier[] mod;

    /**
     * The varargs array is stored as given, not copied.
     */
    public MultiFileModifier(FileModifier... mod) {
        this.mod = mod;
    }

    @Override
    public void append(byte[] buf) {
    	// Covers the whole buffer; a null buf throws NullPointerException here, before any
    	// modifier is called.
    	append(buf, 0, buf.length);
    }

    @Override
    public void append(byte[] buf, int off, int length) {
        for (FileModifier m : mod) {
            try {
                // Each modifier gets the same range, e.g. off 4 and length 8 write bytes 4 to 11.
                m.append(buf, off, length);
            } catch (IOException e) {
                log.error(e, e);
            }
        }
    }

    @Override
    public void overwrite(long pos, byte[] buf, int off, int length) {
        for (FileModifier m : mod) {
            try {
                // Position is passed unchanged, so each target is overwritten at the same offset.
                m.overwrite(pos, buf, off, length);
            } catch (IOException e) {
                log.error(e, e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        // Unlike writes, close failures propagate; every modifier is still closed and the first
        // exception is rethrown afterwards.
        IOException first = null;
        for (FileModifier m : mod) {
            try {
                m.close();
            } catch (IOException e) {
                if (first == null) {
                    first = e;
                } else {
                    first.addSuppressed(e);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }

}
