package com.dorsavia.util.prof.logger;

import com.dorsavia.logging.Log;
import com.dorsavia.util.prof.TimeInfo;

/**
 * Interface for utility responsible for logging the latency metrics.
 */
@Deprecated
public interface LatencyLogger {

    /**
     * Log the given latency metrics.
     *
     * @param ti chain of timestamps (depicted by last timestamp in the chain )to log.
     */
    void log(TimeInfo ti);

    /**
     * Format latency metrics contained in {@link TimeInfo} according to current implementation.
     *
     * @param ti instance of {@link TimeInfo} to format.
     *
     * @return {@link String} with formatted time.
     */
    String format(TimeInfo ti);

    /**
     * Log time origin for future time offset calculations.
     */
    void logTimeOrigin();

    /**
     * Return logger utilized
     */
    Log getLogger();

}
