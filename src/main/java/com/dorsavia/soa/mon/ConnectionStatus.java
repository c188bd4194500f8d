package com.dorsavia.soa.mon;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * status of a connection to the server
 */
@SuppressWarnings("ALL")
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectionStatus {
    /** Client type, where is it running from */
    public String type;
    /** Name of connected service/publisher/resource */
    public String name;
    /** true if the connection has an error */
    public boolean hasError;
    /** connection current state */
    public State state;
    /** Optional user/libray specific extra data */
    public Object extra;
    /** Monitoring status (Server specific) */
    public Object monitoringStatus;

    /**
     * connection state
     */
    public enum State {
        /**
         * Only two states; hasError is separate, so a connected status can still report an error.
         */
        connected,
        disconnected
    }
}
