/*
 * Handles the forwarded PUB_RUN command. The message is cast to a JSON string, parsed into a
 * RunInfo with a shared Jackson mapper and passed to the manager's receiveRunInfo; exec0 returns
 * null, so there are no reply bytes.
 */
package com.dorsavia.psrv.agent.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.ForwardedCommand;
import com.dorsavia.psrv.agent.BusAgentManager;

public class PubRunInfo extends ForwardedCommand<BusAgentManager> {

    static final ObjectMapper JSON = new ObjectMapper();

    public PubRunInfo(BusAgentManager agent) {
        super(agent, "PUB_RUN", CSConst.CMD_PUB_RUN);
    }

    @Override
    public byte[] exec0(Object m) throws Exception {
        RunInfo r = JSON.readValue((String)m, RunInfo.class);
        this.parent.receiveRunInfo(r);
        return null;
    }
}
