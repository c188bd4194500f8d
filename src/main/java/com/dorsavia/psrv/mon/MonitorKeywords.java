package com.dorsavia.psrv.mon;

/**
 * Items are compared case-insensitively, except the bare package form. ALL_SUB_CONNECTIONS is
 * ALL_PROCESSES, then ".", then PROCESS_SUB_CONNECTIONS.
 */
public interface MonitorKeywords {

    // process keywords
    String ALL_PROCESSES = "root";

    // sub connection keywords
    String ALL_SUB_CONNECTIONS = "root.subConnections";
    String PROCESS_SUB_CONNECTIONS = "subConnections";

    // failover keywords
    String PSRV_FAILOVER = "failover";
}
