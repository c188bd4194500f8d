/*
 * Adds deprecated aliases to SysPI, and each alias holds the very same PropertyInfo object as its
 * new name, so old and new names read one property. Reading any alias first initializes SysPI, so
 * its targets are never null.
 */
package com.dorsavia;

import com.dorsavia.util.PropertyInfo;

public interface SysProps extends SysPI {

    @Deprecated
    PropertyInfo FFS_WB_MAXSIZE = FFS_WB_MAX_SIZE;

    @Deprecated
    PropertyInfo FFS_WB_MAXTIME = FFS_WB_MAX_TIME;

    ///////////////////////////////////
    // DEPRECATED AND ALIASED: LOGGING
    ///////////////////////////////////

    @Deprecated
    PropertyInfo LOG_IMPL = LOGGING_IMPL;

    @Deprecated
    PropertyInfo LOG4J_DEBUG_THROTTLE = LOGGING_LOG4J_DEBUG_THROTTLE;

    /**
     * This alias targets a property that is itself deprecated in SysPI.
     */
    @Deprecated
    PropertyInfo BLOCKINGQUEUE_IMPL = ICAPI_BLOCKING_QUEUE_IMPL;

    @Deprecated
    PropertyInfo LOG_COOLING_DELAY = LOGGING_MUTE_COOLING_DELAY;

    @Deprecated
    PropertyInfo LOG_MIN_DELAY = LOGGING_MUTE_MIN_DELAY;

    @Deprecated
    PropertyInfo LOG_MAX_WARNS = LOGGING_MUTE_MAX_WARNS;

    @Deprecated
    PropertyInfo LOG_MUTE_ENABLED = LOGGING_MUTE_ENABLED;

}
