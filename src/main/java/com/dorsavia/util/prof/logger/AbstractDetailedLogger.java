/*
 * Builds one log line for a TimeInfo in this order: the category, the id of this TimeInfo and of
 * each of its parents, the timestamps from the root TimeInfo down to this one, an optional total,
 * and then the context written by the formatter. Subclasses choose how each timestamp and the
 * total are written. The last timestamp printed is handed on to the next append call, so each step
 * can be measured from the one before it, including across a fork into a child.
 */
package com.dorsavia.util.prof.logger;

import com.dorsavia.util.prof.TimeInfo;
import com.dorsavia.util.prof.Timestamp;
import com.dorsavia.util.prof.fmt.ContextFormatter;

import java.util.Properties;

/**
 * Logs works with detailed formatting and time between consecutive steps.
 */
public abstract class AbstractDetailedLogger extends AbstractTextLogger {

    public AbstractDetailedLogger(String category, Properties p, ContextFormatter f) {
        super(category, p, f);
    }

    @Override
    public StringBuilder format(StringBuilder sb, TimeInfo time) {

        sb.append(category);
        appendIds(sb, time);

        Timestamp tf = time.getChainFirst();
        // Every timestamp of this TimeInfo is printed, so stop is count - 1; the parents are
        // printed only up to their fork points.
        Timestamp tl = appendTimeStamps(sb, time, time.getCount() - 1);
        // No total when either end is missing or when both ends are the same timestamp, as in a
        // one-step chain.
        if (tf != null && tl != null && tf != tl) {
            appendTotal(sb, tf, tl);
        }

        sb.append(' ');
        formatter.append(sb, time.getContext());

        // Capacity only grows: a 600-char line with capacity 512 sets capacity to 610.
        if (sb.length() > capacity) {
            // Slightly increase capacity to make sure next time
            // we don't have to do re-allocations in best scenario
            capacity = sb.length() + 0x0A;
        }

        return sb;

    }

    private void appendIds(StringBuilder sb, TimeInfo time) {
        sb.append(ID_PREFIX).append(time.getIdL());
        for (TimeInfo i = time.getParent(); i != null; i = i.getParent()) {
            sb.append('>').append(i.getIdL());
        }
    }

    private Timestamp appendTimeStamps(StringBuilder sb, TimeInfo time, int stop) {

        Timestamp prev = null;
        TimeInfo pt = time.getParent();

        if (pt != null) {
            // Recursing before appending puts root timestamps first; a parent is printed only up
            // to the timestamp before this child forked.
            prev = appendTimeStamps(sb, pt, time.getForkIndex() - 1);
        }

        return append(sb, time.getArray(), stop, prev);
    }

    protected abstract Timestamp append(StringBuilder sb, Timestamp [] ts, int stop, Timestamp prev);

    protected abstract void appendTotal(StringBuilder sb, Timestamp tf, Timestamp tl);

}
