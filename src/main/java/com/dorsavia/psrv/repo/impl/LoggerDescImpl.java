/*
 * Immutable pair of a logger name and its display label, both set once in the constructor and
 * returned as given.
 */
package com.dorsavia.psrv.repo.impl;

import com.dorsavia.psrv.repo.LoggerDesc;

public class LoggerDescImpl implements LoggerDesc {
    private final String name;
    private final String label;

    public LoggerDescImpl(String name, String label) {
        this.name = name;
        this.label = label;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        return label;
    }
}
