package com.dorsavia.soa;

import com.dorsavia.fmk2.util.cfg.Config;

/**
 * FrontEndInfo is a structured info parsed from a config
 *
 */
public interface FrontEndInfo {


    /**
     * Class names come back as strings from the parsed config, not as loaded classes.
     */
    String getFrontEndClass();


    String getClientFactoryClass();

    /**
     * super ContainerServer only
     */
    String getGatewayId();


    /**
     * As config
     */
    Config asConfig();
}
