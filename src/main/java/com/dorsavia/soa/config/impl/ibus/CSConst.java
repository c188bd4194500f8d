/*
 * Shared names for the config service protocol: the bus service and request names, plus the
 * property keys and node name carried in a get-config request.
 */
package com.dorsavia.soa.config.impl.ibus;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.StringPty;

public interface CSConst {

    String SRV_MAIN = "cfgSrv";
    String REQ_GET_CONFIG = "GetConfig";
    String REQ_UPDATE_PROPERTY = "updateProperty";

    public interface GetConfig {

        StringPty PROCESS_ID = P.str("processId");

        BoolPty USE_PUBLIC_KEY = P.bool("usePublicKey");

        String NODE_VARIABLES = "variables";
    }
}
