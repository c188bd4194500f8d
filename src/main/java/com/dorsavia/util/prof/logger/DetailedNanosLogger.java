package com.dorsavia.util.prof.logger;

import com.dorsavia.util.prof.Timestamp;
import com.dorsavia.util.prof.fmt.ContextFormatter;

import java.util.Properties;

/**
 * Logger that traces latency in nanoseconds elapsed from the any available previous
 * time point. In addition it reports cumulative number of nanoseconds elapsed since
 * the very first time point.
 */
public class DetailedNanosLogger extends AbstractDetailedLogger {
    
    public DetailedNanosLogger(String category, Properties p, ContextFormatter f) {
        super(category, p, f);
    }
    
    /**
     * Each point prints its code and a nanosecond delta from the previous point, e.g. " B:+850ns".
     * The first point with no previous stamp prints an offset instead.
     */
    @Override
    protected Timestamp append(StringBuilder sb, Timestamp [] ti, int last, Timestamp prev) {

        long prevt = prev == null ? 0L : prev.getNanos();

        for (int i = 0; i <= last; i++) {

            Timestamp ts = ti[i];
            sb.append(' ').append(ts.getPoint().getCode());
            
            if (prev == null) {
                sb.append("=").append(ts.getNanos() - uzero);
            } else {
                // A previous stamp reading zero prints "=?" in place of a delta.
                if (prevt != 0L) {
                    sb.append(":+").append(ts.getNanos() - prevt).append("ns");
                } else {
                    sb.append("=?");
                }
            }

            prevt = ts.getNanos();
            prev = ts;
        }

        return prev;
    }

    @Override
    protected void appendTotal(StringBuilder sb, Timestamp t0, Timestamp tn) {
        sb.append(" TOTAL=");
        sb.append(tn.getNanos() - t0.getNanos()).append("ns");
    }
}
