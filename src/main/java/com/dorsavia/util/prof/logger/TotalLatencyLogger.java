package com.dorsavia.util.prof.logger;

import com.dorsavia.util.prof.Timestamp;
import com.dorsavia.util.prof.fmt.ContextFormatter;

import java.util.Properties;

/**
 * Latency logger tracing only total latency from the first proceeded time point till
 * tha latest one. Total latency is reported either in milliseconds, microseconds or
 * in both depending on the specified precision: <code>1</code> gives microseconds only,
 * <code>2</code> gives both, other positive values give both without a separator and
 * zero or negative values give milliseconds only.
 */
public class TotalLatencyLogger extends AbstractDetailedLogger {

    private final int precision;
    
    public TotalLatencyLogger(String category, Properties p, ContextFormatter f, int precision) {
        super(category, p, f);
        this.precision = precision;
    }
    
    /**
     * Nothing is printed per step. Only the last stamp is returned, so the caller can compute the
     * total. A negative last, from an empty chain or a fork at index 0, returns null.
     */
    @Override
    protected Timestamp append(StringBuilder sb, Timestamp [] ti, int last, Timestamp prev) {
        if (last >= 0) {
            return ti[last];
        } else {
            return null;
        }
    }
    
    /**
     * For a 150us span: precision 1 prints " TOTAL=150us", 2 prints " TOTAL=0ms/150us", 3 prints "
     * TOTAL=0ms150us", and 0 prints " TOTAL=0ms".
     */
    @Override
    protected void appendTotal(StringBuilder sb, Timestamp tf, Timestamp tl) {
        sb.append(" TOTAL=");
        if (precision != 1) {
            sb.append(tl.getTime() - tf.getTime()).append("ms");
        }
        if (precision == 2) {
            sb.append('/');
        }
        if (precision > 0) {
            sb.append(tl.getMicros() - tf.getMicros()).append("us");
        }
    }

}
