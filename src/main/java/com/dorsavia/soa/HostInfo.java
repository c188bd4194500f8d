package com.dorsavia.soa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.impl.DefaultHostInfo;
import com.dorsavia.xml.ToXML;

import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Contains all networking info about the processes host + container
 *
 */
@JsonDeserialize(as = DefaultHostInfo.class)
public interface HostInfo extends ToXML {


    /**
     * A unique id of this host
     */
    String getId();


    /**
     * A human-readable name of this host
     */
    String getName();


    /**
     * The network this host is part of
     */
    String getNetwork();


    /**
     * The default address of this hosts network (ROOT, public, etc)
     */
    @JsonIgnore
    default String getDefaultAddress() {
        // A derived value: the route address for the host's own network. JsonIgnore keeps it out
        // of the JSON form, as with getRoutes, so only the route configs are written and read back
        // into DefaultHostInfo. Changing getNetwork changes this address.
        return getAddressFromNetwork(getNetwork());
    }


    /**
     * Find the address from routes
     */
    String getAddressFromNetwork(String network);


    /**
     * Address for all the networks this host is part of
     */
    @JsonIgnore
    Map<String, String> getRoutes();


    /**
     * The configs of all routes (not present in subclasses where routes is a Map)
     */
    @JsonProperty("route")
    List<Config> getRouteConfig();

    /**
     * Gets the properties which are used for network communication over server services
     *
     * @param network the network to use
     * @return the properties
     */
    Properties toClientProperties(String network);


    /**
     * the host info as config which was used to create it
     */
    Config toConfig();

}
