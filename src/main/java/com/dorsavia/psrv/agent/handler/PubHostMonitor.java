/*
 * Relays host monitoring payloads from agents to the event server's bus: each exec publishes the
 * received bytes, as text, on the "/monitor/host" topic.
 */
package com.dorsavia.psrv.agent.handler;

import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentManager;

public class PubHostMonitor extends Command<BusAgentManager> {


    /**
     * Taken from the manager once; the event server is fetched from it again on every message.
     */
    private final ProcessServer srv;

    public PubHostMonitor(BusAgentManager mgr) {
        super(mgr, "PUB_HOST_MONITOR", CSConst.CMD_PUB_HOST_MONITOR);
        this.srv = mgr.srv;
    }

    @Override
    public void exec(byte[] buf, int off, int len) throws Exception {
        // The payload is forwarded unparsed, decoded with the platform default charset.
        srv.getEventServer().bus.getTopic("/monitor/host")
                .publish(new String(buf, off, len));
    }
}
