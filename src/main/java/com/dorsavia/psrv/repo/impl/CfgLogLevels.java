/*
 * Builds a map from logger name to level out of a Config in two passes: plain properties first,
 * then each "logger" child node, with every level passed through LoggingUtil.normalizeLevel.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.psrv.repo.LogLevels;
import com.dorsavia.psrv.util.LoggingUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class CfgLogLevels implements LogLevels {
    private final Config cfg;

    public CfgLogLevels(Config cfg) {
        this.cfg = cfg;
    }

    @Override
    public Map<String, String> getLevels() {
        LinkedHashMap<String, String> res = new LinkedHashMap<>();

        for (String name : cfg.propertyNames()) {
            res.put(name, LoggingUtil.normalizeLevel(cfg.getString(name)));
        }

        // Runs after the properties, so a logger node naming the same logger overwrites that level
        // while the key keeps its first position in the LinkedHashMap.
        cfg.streamNodes("logger").forEach(n ->
                res.put(n.getString("name"), LoggingUtil.normalizeLevel(n.getString("level"))));

        return res;
    }

    @Override public boolean isEmpty() {
        return cfg.isEmpty();
    }

    @Override public Config asConfig() {
        return cfg;
    }
}
