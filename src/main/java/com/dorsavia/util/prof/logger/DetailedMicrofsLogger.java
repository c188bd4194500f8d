package com.dorsavia.util.prof.logger;

import com.dorsavia.util.prof.Timestamp;
import com.dorsavia.util.prof.fmt.ContextFormatter;

import java.util.Properties;

/**
 * Logger that traces latency in microseconds and fractions of microseconds elapsed
 * from the any available previous time point. In addition it reports cumulative number
 * of microseconds elapsed since the very first time point.
 */
public class DetailedMicrofsLogger extends AbstractDetailedLogger {
    
    public DetailedMicrofsLogger(String category, Properties p, ContextFormatter f) {
        super(category, p, f);
    }

    /**
     * Deltas are fractional microseconds printed as doubles, e.g. " B:+2.5us". A point with no
     * previous stamp prints its offset from uzero.
     */
    @Override
    protected Timestamp append(StringBuilder sb, Timestamp [] ti, int last, Timestamp prev) {

        double prevt = prev == null ? 0.0 : prev.getMicrofs();

        for (int i = 0; i <= last; i++) {

            Timestamp ts = ti[i];
            sb.append(' ').append(ts.getPoint().getCode());

            if (prev == null) {
                sb.append("=").append(ts.getMicrofs() - uzero);
            } else {
                // A previous value of exactly 0.0 prints "=?" in place of a delta.
                if (prevt != 0.0) {
                    sb.append(":+").append(ts.getMicrofs() - prevt).append("us");
                } else {
                    sb.append("=?");
                }
            }

            prevt = ts.getMicrofs();
            prev = ts;
        }

        return prev;
    }

    @Override
    protected void appendTotal(StringBuilder sb, Timestamp t0, Timestamp tn) {
        sb.append(" TOTAL=");
        sb.append(tn.getMicrofs() - t0.getMicrofs()).append("us");
    }

}
