package com.dorsavia.soa;

/**
 * Declaration order fixes ordinal() and compareTo(). Adding a state between existing ones shifts
 * every later ordinal.
 */
public enum ServiceStatus {

    /**
     * In this state the service is waiting for reply to Rendezvous
     * server
     */
    LOCATING,

    /**
     * The service is waiting for access to its resoure,
     * e.g. some lock to be acquired or token to be received.
     */
    WAIT_ACCESS,

    /**
     * Instance of a service has not yet been contructed, but
     * we have acquired its address and are trying to communicate
     */
    CONNECTING,

    /**
     * The service is already running but it's initialization
     * procedure is still on its way
     */
    INIT,
    
    /**
     * Normal working mode of the serivce
     */
    READY,

    /**
     * The service is temporary suspended.
     */
    SUSPENDED,
    
    /**
     * The service is not running; initialization is failed
     */
    INIT_ERROR,
    
    /**
     * Dummy reference for internal use only
     */
    UNKNOWN
}
