/*
 * Handles the PUB_MONITOR agent command. Each payload is JSON bytes, which are parsed into a
 * MonitorData and handed to the server's event server to be published as process monitor data.
 */
package com.dorsavia.psrv.agent.handler;

import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.util.Json;

public class AgentMonitor extends Command<BusAgentManager> {

    private static final Log log = Logging.get(AgentMonitor.class);


    private final ProcessServer srv;

    public AgentMonitor(BusAgentManager mgr) {
        super(mgr, "PUB_MONITOR", CSConst.CMD_PUB_MONITOR);
        this.srv = mgr.srv;
    }

    @Override
    public void exec(byte[] buf, int off, int len) throws Exception {
        if(log.isDebugEnabled()){
            // The payload is decoded to a string, with the platform default charset, only when
            // debug logging is on, so normal runs skip the copy.
            String json = new String(buf, off, len);
            log.debug(json);
        }
        MonitorData data = Json.MAP.readValue(buf, off, len, MonitorData.class);
        srv.getEventServer().publishProcessMonitor(data, true);
    }
}
