package com.dorsavia.util.prof.logger;

import com.dorsavia.util.prof.Timestamp;
import com.dorsavia.util.prof.fmt.ContextFormatter;

import java.util.Properties;

/**
 * Logger that traces latency in microseconds elapsed from the any available previous
 * time point. In addition it reports cumulative number of microseconds elapsed since
 * the very first time point.
 */
public class DetailedMicrosLogger extends AbstractDetailedLogger {
    
    public DetailedMicrosLogger(String category, Properties p, ContextFormatter f) {
        super(category, p, f);
    }

    /**
     * Each point prints its code and either its offset from uzero, when there is no previous
     * stamp, or a delta, e.g. " A=500 B:+42us".
     */
    @Override
    protected Timestamp append(StringBuilder sb, Timestamp [] ti, int last, Timestamp prev) {

        long prevt = prev == null ? 0L : prev.getMicros();

        for (int i = 0; i <= last; i++) {

            Timestamp ts = ti[i];
            sb.append(' ').append(ts.getPoint().getCode());

            if (prev == null) {
                sb.append("=").append(ts.getMicros() - uzero);
            } else {
                // A previous stamp reading zero prints "=?" in place of a delta.
                if (prevt != 0L) {
                    sb.append(":+").append(ts.getMicros() - prevt).append("us");
                } else {
                    sb.append("=?");
                }
            }

            prevt = ts.getMicros();
            prev = ts;

        }

        return prev;
    }

    @Override
    protected void appendTotal(StringBuilder sb, Timestamp t0, Timestamp tn) {
        sb.append(" TOTAL=");
        sb.append(tn.getMicros() - t0.getMicros()).append("us");
    }

}
