package com.dorsavia.soa.impl;

import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.soa.ProcessInfo;

/**
 * Access information for a located service.
 */
public interface ServiceAccessInfo {
    /** The process which serves the Service */
    ProcessInfo getProcessInfo();

    /** Additional parameters */
    Config getParameters();

    /** The token for accessing the service */
    long getToken();

    /** Raw access to the underlying data */
    Config asConfig();
}
