/*
 * Presents a user Config as a UserInfo, reading and writing each field through the user schema
 * properties on the wrapped Config. Every setter therefore changes the same Config that asConfig
 * returns. Extra properties live as "property" child nodes with name and value, and may also
 * arrive as "properties" nodes holding key-value pairs; getProperties flattens both into a new
 * Config.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.psrv.repo.impl.S;
import com.dorsavia.soa.User;
import com.dorsavia.soa.auth.user.UserInfo;

public class SOAUserInfo implements UserInfo {
    private final Config cfg;

    public SOAUserInfo(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public String getLogin() {
        return S.SOAUser.LOGIN.get(cfg);
    }

    @Override
    public int getId() {
        return S.SOAUser.ID.getInt(cfg);
    }

    @Override
    public String getPassword() {
        return S.SOAUser.PASSWORD.get(cfg);
    }

    @Override
    public Config getProperties() {
        Config res = Configs.create();
        // "property" nodes are read first and "properties" nodes second, so the later source wins
        // for the same key; name=dept value=X together with properties {dept:Y} yields dept=Y.
        cfg.streamNodes("property").forEach(n -> res.set(n.getString("name"), n.getString("value")));
        cfg.streamNodes("properties")
                .forEach(n -> { for (String name : n.propertyNames()) res.set(name, n.getString(name)); });
        return res;
    }

    public void setProperty(String key, String value) {
        // Drops any "property" node with this name first so the key appears once, but a
        // "properties" node holding the same key still wins in getProperties.
        cfg.removeNodeMatching("property", Configs.create("name", key));
        cfg.addNode("property", Configs.create("name", key, "value", value));
    }

    @Override
    public String[] getGroupNames() {
        return S.SOAUser.GROUP_NAMES.get(cfg);
    }

    @Override
    public boolean isTechnical() {
        return S.SOAUser.TECHNICAL.getBool(cfg);
    }

    @Override
    public boolean isInactive() {
        return S.SOAUser.INACTIVE.getBool(cfg);
    }

    @Override
    public boolean isBlocked() {
        return S.SOAUser.BLOCKED.getBool(cfg);
    }

    @Override
    public long getPasswordUpdateTimestamp() {
        return S.SOAUser.PASSWORD_UPDATE_TIMESTAMP.getLng(cfg);
    }

    @Override
    public long getLastConnectionTimestamp() {
        return S.SOAUser.LAST_CONNECTION_TIMESTAMP.getLng(cfg);
    }

    @Override
    public long getFailedLoginCount() {
        // Read as int and widened to long.
        return S.SOAUser.FAILED_LOGIN_COUNT.getInt(cfg);
    }

    @Override
    public String getHash() {
        return S.SOAUser.HASH.get(cfg);
    }

    @Override
    public String getSalt() {
        return S.SOAUser.SALT.get(cfg);
    }

    @Override
    public User.Authentication getAuthentication() {
        String authenticationValue = S.SOAUser.AUTHENTICATION.get(cfg);
        // An unset value maps to null; any other value must match an enum constant name, or
        // valueOf throws IllegalArgumentException.
        if (authenticationValue != null) {
            return User.Authentication.valueOf(S.SOAUser.AUTHENTICATION.get(cfg));
        } else {
            return null;
        }
    }

    @Override
    public void setId(int id) {
        S.SOAUser.ID.set(cfg, id);
    }

    @Override
    public void setPassword(String password) {
        S.SOAUser.PASSWORD.set(cfg, password);
    }

    @Override
    public void setAuthentication(User.Authentication authentication) {
        S.SOAUser.AUTHENTICATION.set(cfg, authentication == null ? null : authentication.toString());
    }

    @Override
    public void setProperties(Config properties) {
        // Not supported: every call throws, so extra properties must be changed one key at a time
        // with setProperty.
        throw new RuntimeException("N/A");
    }

    public void setHash(String hash) {
        S.SOAUser.HASH.set(cfg, hash);
    }

    public void setSalt(String salt) {
        S.SOAUser.SALT.set(cfg, salt);
    }

    public Config asConfig() {
        return cfg;
    }
}
