/*
 * Logger-name to level mapping, with a config form.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Config;

import java.util.Map;

public interface LogLevels {
    Map<String,String> getLevels();
    boolean isEmpty();
    Config asConfig();
}
