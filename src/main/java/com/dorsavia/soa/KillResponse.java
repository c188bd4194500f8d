package com.dorsavia.soa;

/**
 * Tells whether a kill request was rejected
 *
 */
public interface KillResponse {


    /**
     * @return true if the kill request was rejected
     */
    boolean isRejected();


    /**
     * As XML data, can injected directly in own XML stream
     */
    String toXML();
}
