/*
 * Writes each timestamp as its point code plus either an offset from the wall-clock origin or the
 * milliseconds and microseconds elapsed since the previous timestamp. The total is also given in
 * both units.
 */
package com.dorsavia.util.prof.logger;

import com.dorsavia.util.prof.Timestamp;
import com.dorsavia.util.prof.fmt.ContextFormatter;

import java.util.Properties;

/**
 * Time logger prints both milliseconds and microseconds elapsed from the any available previous time point.
 * In addition it reports cumulative number of milliseconds and microseconds elapsed since the very first
 * time point. 
 */
public class DetailedLoggerBoth extends AbstractDetailedLogger {

    public DetailedLoggerBoth(String category, Properties p, ContextFormatter f) {
        super(category, p, f);
    }

    @Override
    protected Timestamp append(StringBuilder sb, Timestamp [] ti, int stop, Timestamp prev) {

        long prevt = 0L, prevm = 0L;

        if (prev != null) {
            prevt = prev.getTime();
            prevm = prev.getMicros();
        }

        for (int i = 0; i <= stop; i++) {

            Timestamp ts = ti[i];
            sb.append(' ').append(ts.getPoint().getCode());

            // With no previous timestamp anywhere in the chain, the wall-clock offset is printed:
            // time 1500 with tzero 1000 gives "=500".
            if (prev == null) {
                sb.append("=").append(ts.getTime() - tzero);
            } else {
                // A previous timestamp with zero wall time gives no usable delta, so the absolute
                // offset is printed instead.
                if (prevt != 0L) {
                    sb.append(":+").append(ts.getTime() - prevt).append("ms");
                    sb.append('/').append(ts.getMicros() - prevm).append("us");
                } else {
                    sb.append("=").append(ts.getTime() - tzero);
                }
            }

            prevt = ts.getTime();
            prevm = ts.getMicros();
            prev = ts;
        }

        // The last timestamp printed is returned so the child's first step is measured from it.
        return prev;
    }

    @Override
    protected void appendTotal(StringBuilder sb, Timestamp tf, Timestamp tl) {
        // The total is written only when the first timestamp has nonzero nanos.
        if (tf.getNanos() != 0L) {
            sb.append(" TOTAL=");
            sb.append(tl.getTime() - tf.getTime()).append("ms/");
            sb.append(tl.getMicros() - tf.getMicros()).append("us");
        }
    }

}
