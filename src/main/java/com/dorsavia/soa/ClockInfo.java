package com.dorsavia.soa;

/**
 * Replacement for skew interface
 *
 */
public interface ClockInfo {


    /**
     * the local timestamp
     */
    long getLocalTimestamp();


    /**
     * the local timestamp in millis
     */
    long getLocalTimestampMillis();


    /**
     * the remote timestamp from other end
     */
    long getRemoteTimestamp();


    /**
     * the remote timestamp in millis
     */
    long getRemoteTimestampMillis();


    /**
     * the corrected timestamp
     */
    long getFinalTimestamp();


    /**
     * the corrected timestamp in millis
     */
    long getFinalTimestampMillis();

}
