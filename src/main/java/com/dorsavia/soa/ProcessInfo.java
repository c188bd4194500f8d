package com.dorsavia.soa;

import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Properties;

/**
 * This object allows to retrieve all relevant information to connect to a processes.
 */
public interface ProcessInfo {


    /**
     * @return the process's unique id which identifies it in the SOA bus over all containers
     */
    String getProcessId();

    /**
     * @return the host info
     */
    HostInfo getHostInfo();

    /**
     * Gets the client properties for connecting to this process via the server services of the container.
     * This is used e.g. for the SOAServer connection.
     *
     * @param network the network to use
     * @return the properties
     */
    Properties toClientProperties(String network);

    /**
     * The port of this container on the host
     */
    int getPort();


    /**
     * This info as config
     */
    Config asConfig();


    /**
     * Set a metadata entry. ProcessInfo classes must implement some mechanism to associate the Meta with the process
     */
    void setMeta(String key, String value);


    /**
     * Get a metadata entry for this process
     */
    String getMeta(String key);

    /**
     * Well-known metadata keys for setMeta and getMeta; keys are plain strings, so other keys are
     * accepted as well.
     */
    interface Meta {
        /**
         * Marks a process as low-latency; like any meta entry, its value is a string.
         */
        String LOW_LATENCY = "lowLatency";
    }
}
