package com.dorsavia.util.prof.logger;

import com.dorsavia.util.prof.Timestamp;
import com.dorsavia.util.prof.fmt.ContextFormatter;

import java.util.Properties;

/**
 * Logger that traces latency in milliseconds elapsed from the any available previous
 * time point. In addition it reports cumulative number of milliseconds elapsed since
 * the very first time point.
 */
public class DetailedMillisLogger extends AbstractDetailedLogger {
    
    public DetailedMillisLogger(String category, Properties p, ContextFormatter f) {
        super(category, p, f);
    }

    /**
     * Each point prints its code and either its wall-clock offset from tzero, when there is no
     * previous stamp, or a delta, e.g. " A=1200 B:+3ms".
     */
    @Override
    protected Timestamp append(StringBuilder sb, Timestamp [] ti, int last, Timestamp prev) {

        long prevt = prev == null ? 0L : prev.getTime();

        for (int i = 0; i <= last; i++) {

            Timestamp ts = ti[i];
            sb.append(' ').append(ts.getPoint().getCode());
            
            if (prev == null) {
                sb.append("=").append(ts.getTime() - tzero);
            } else {
                // A previous stamp with zero wall time prints "=?" in place of a delta.
                if (prevt != 0L) {
                    sb.append(":+").append(ts.getTime() - prevt).append("ms");
                } else {
                    sb.append("=?");
                }
            }

            prevt = ts.getTime();
            prev = ts;
        }

        return prev;
    }

    @Override
    protected void appendTotal(StringBuilder sb, Timestamp t0, Timestamp tn) {
        sb.append(" TOTAL=");
        sb.append(tn.getTime() - t0.getTime()).append("ms");
    }

}
