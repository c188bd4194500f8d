/*
 * A customer module instance whose id defaults to its key.
 */
package com.dorsavia.psrv.repo;

import com.dorsavia.fmk2.util.cfg.Config;

public interface CustomerModuleInstance {
    default String getId() {
        return getKey();
    }

    String getKey();

    Config asConfig();
}
