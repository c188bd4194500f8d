package com.dorsavia.soa.impl;

/**
 * A process connected to the SOA
 */
public interface ProcessSession {
    /** The process id */
    String getProcessId();

    /** The host on which the process runs. */
    String getHostId();
}
