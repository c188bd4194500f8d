/*
 * Kinds of input a ServiceStateManager reacts to: lookup, access, connection, init and server
 * state.
 */
package com.dorsavia.soa.impl;

/* Events for ServiceStateManager */
enum SSMEvent {
    REBOOT,
    QUERY_SERVICE,
    SERVICE_INFO,
    ACCESS_GRANTED,
    ACCESS_ERROR,
    CONNECTED,
    FATAL,
    DISCONNECT,
    INIT_SUCCESS,
    TIMEOUT, CONNECT_ERROR, INIT_FAIL, SOA_CONNECT,
    SERVER_SUSPENDED, SERVER_READY
}
