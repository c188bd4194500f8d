/*
 * Property keys with defaults for the polling settings read by PerfProfileImpl.
 */
package com.dorsavia.perf;

import com.dorsavia.PI;

public interface P {
    PI USE_POLLING=new PI("usePolling", "false");
    PI MIN_POLL=new PI("minPoll", "100ns");
    PI MAX_POLL=new PI("maxPoll", "100ms");
}
