/*
 * Delays each write by a fixed or random lag before passing it to the wrapped stream; flush and
 * close are not delayed.
 */
package com.dorsavia.netutils.io;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.TimeUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LaggyOutputStream extends FilterOutputStream {
    private static final Log log = Logging.get(LaggyOutputStream.class);
    private final long minLag;
    private final long maxLag;

    public LaggyOutputStream(OutputStream out, long minLag, long maxLag) {
        super(out);
        this.minLag = minLag;
        this.maxLag = maxLag;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        sleep();
        out.write(b, off, len);
    }

    private void sleep() {
        // With maxLag of zero or less no delay happens at all.
        if (maxLag > 0) {
            long dur;
            if (minLag == maxLag) {
                dur = minLag;
            } else {
                // With minLag 100 and maxLag 200 the lag is 100 to 199 in the units
                // TimeUtils.sleep takes, since the cast truncates.
                dur = (long) (minLag + Math.random() * (maxLag - minLag));
            }
            if (log.isDebugEnabled()) {
                log.debug("sleeping " + dur);
            }
            TimeUtils.sleep(dur);
        }
    }

    @Override
    public void write(int b) throws IOException {
        sleep();
        out.write(b);
    }

}
