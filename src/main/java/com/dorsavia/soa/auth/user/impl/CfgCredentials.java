/*
 * Holds user credentials as a string-keyed map, read and written through a PtyConfig built over
 * that map. The login, password and old password are fields of that config, and the whole object
 * travels through Jackson as just the map.
 */
package com.dorsavia.soa.auth.user.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.PtyConfig;
import com.dorsavia.soa.UserCredentials;

import java.util.HashMap;
import java.util.Map;

public class CfgCredentials implements UserCredentials {

    private final Map<String,Object> map;
    private final Config cfg;

    /**
     * Jackson rebuilds the object from its "map" property, which matches what getMap writes out.
     */
    @JsonCreator
    public CfgCredentials(@JsonProperty("map")Map<String, Object> map) {
        this.map = map;
        cfg = new PtyConfig(map);
    }

    public CfgCredentials(String login, String password) {
        // Starts from an empty HashMap and sets only the login and password. The old password is
        // left unset.
        this(new HashMap<>());
        S.LOGIN.set(cfg, login);
        S.PASSWORD.set(cfg, password);
    }

    public Map<String,Object> getMap() {
        return map;
    }

    public Config asConfig() {
        return cfg;
    }

    /**
     * The credential getters are hidden from Jackson, so the serialized form holds only "map" and
     * no separate login, password or old password properties.
     */
    @JsonIgnore
    @Override
    public String getLogin() {
        return S.LOGIN.get(cfg);
    }

    @JsonIgnore
    @Override
    public String getPassword() {
        return S.PASSWORD.get(cfg);
    }

    @JsonIgnore
    @Override
    public String getOldPassword() {
        return S.OLD_PASSWORD.get(cfg);
    }

}
