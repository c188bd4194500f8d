package com.dorsavia.soa;

/**
 * API object for killing other processes of this host
 *
 */
public interface KillRequest {


    /**
     * @return true when the other processes shall be killed even if they are in the process of terminati
     */
    boolean isForced();
}
