/*
 * Handles the failover-info command. The request must be a map, and its "failover" entry is read
 * as an XML string and parsed into a configuration. That configuration goes to the agent's
 * backup-connected handler, and the command returns no payload. A request of any other type fails
 * at the cast.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

import java.util.Map;

public class OnFailoverInfo extends Command<Agent> {

    private static final Log log = Logging.get(OnFailoverInfo.class);

    public OnFailoverInfo(Agent parent) {
        super(parent, "OnFailoverInfo", CSConst.CMD_FAILOVER_INFO);
    }

    @Override
    protected byte[] exec0(Object args) throws Exception {
        Map<String, ?> params = (Map<String, ?>) args;
        Config cfg = Configs.parseXmlString((String) params.get("failover"));
        parent.onBackupConnected(cfg);
        return null;
    }
}
