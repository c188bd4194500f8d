/*
 * Describes a host by id, name, home network and a table of routes that maps network ids to
 * addresses. It can be built from JSON, from a Config laid out by H, or directly. Routes live in a
 * Hashtable, so a null network or address is rejected with NullPointerException, and a repeated
 * network keeps only the last address. toConfig and write emit the same id, name, network and
 * route entries that the Config constructor and the JSON creator read back, so either form
 * round-trips.
 */
package com.dorsavia.soa.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.ConfigImpl;
import com.dorsavia.soa.HostInfo;
import com.dorsavia.util.Check;
import com.dorsavia.util.PropertiesUtils;
import com.dorsavia.xml.XMLWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DefaultHostInfo extends AbstractHostInfo implements HostInfo {

    private final String id;
    private final String network;
    private String name;

    private final Map<String, String> addresses = new Hashtable<>();


    @JsonCreator
    public DefaultHostInfo(
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("network") String network,
            @JsonProperty("route") List<Config> routes) {
        // A null id fails here, at construction.
        this.id = Check.notNull(id);
        this.name = name;
        this.network = network;
        // A missing route list is accepted and leaves the host without routes.
        if (routes != null) {
            for (Config route : routes) {
                addRoute(H.route.NETWORK.get(route), H.route.ADDRESS.get(route));
            }
        }
    }

    public DefaultHostInfo(String id, String name, String network, String defaultAddress) {
        this(id, name, network, Collections.emptyList());
        // Registers the default address under the host's own network, so
        // getAddressFromNetwork(network) returns it.
        addRoute(network, defaultAddress);
    }

    public DefaultHostInfo(Config c) {
        id = H.ID.get(c);
        name = H.NAME.get(c);
        network = H.NETWORK.get(c);
        // Each route node is read through H.route, using the same keys that toConfig writes.
        c.streamNodes("route")
                .forEach(r -> addresses.put(H.route.NETWORK.get(r), H.route.ADDRESS.get(r)));
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getNetwork() {
        return network;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAddressFromNetwork(String networkId) {
        return addresses.get(networkId);
    }

    /**
     * get the routes as a Map.
     *
     * @return the routes.
     */
    @Override
    public Map<String, String> getRoutes() {
        // Returns a copy, so callers cannot change this host's routes through it.
        return new Hashtable<>(addresses);
    }

    /**
     * get the routes using recursive Configurations.
     *
     * @return the routes
     */
    @Override
    public List<Config> getRouteConfig() {
        // Iteration order follows the Hashtable and is not fixed, so the order of route nodes can
        // vary between calls.
        List<Config> res = new ArrayList<>(addresses.size());
        for (Map.Entry<String, String> e : getRoutes().entrySet()) {
            Config r = new ConfigImpl();
            H.route.NETWORK.set(r, e.getKey());
            H.route.ADDRESS.set(r, e.getValue());
            res.add(r);
        }
        return res;
    }

    /**
     * get the client properties holding the host address for a network.
     *
     * @param networkId the network to filter out.
     * @return a property description.
     */
    @Override
    public Properties toClientProperties(String networkId) {
        // The properties hold only the address for the given network; no port is set.
        return PropertiesUtils.create("host", getAddressFromNetwork(networkId));
    }

    /**
     * get the configuration for this host.
     *
     * @return the corresponding configuration.
     */
    @Override
    public Config toConfig() {
        Config c = new ConfigImpl();
        H.ID.set(c, id);
        H.NAME.set(c, name);
        H.NETWORK.set(c, network);
        for (Config route : getRouteConfig()) {
            c.addNode("route", route);
        }
        return c;
    }

    @Override
    public void write(XMLWriter w, String nodeName) throws IOException {
        w.startElement(nodeName);
        w.addAttribute("id", getId());
        w.addAttribute("name", getName());
        w.addAttribute("network", getNetwork());
        for (Map.Entry<String, String> e : getRoutes().entrySet()) {
            w.startElement("route");
            w.addAttribute("network", e.getKey());
            w.addAttribute("address", e.getValue());
            w.endElement();
        }
        w.endElement();
    }

    @Override
    public String toString() {
        return String.format("HostInfo[id=%s name=%s %s]", id, name, addresses);
    }

    public void addRoute(String network, String address) {
        addresses.put(network, address);
    }
}
