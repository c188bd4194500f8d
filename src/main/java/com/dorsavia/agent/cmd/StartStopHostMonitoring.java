/*
 * Handles the host monitoring command, whose "action" entry selects start or stop. Start is given
 * the request's period, stop ignores it, and any other action is rejected. An empty byte array is
 * returned on success.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.util.Empty;

import java.util.Map;

public class StartStopHostMonitoring extends Command<Agent> {

    public StartStopHostMonitoring(Agent parent) {
        super(parent, "HostMonitoring", CSConst.CMD_START_STOP_MONITOR);
    }

    @Override
    protected byte[] exec0(Object req) throws Exception {
        Map<String, ?> map = (Map<String, ?>) req;
        String action = (String) map.get("action");
        // The period is unboxed before the switch, so it must be a Long even for stop. A missing
        // value throws NullPointerException and an Integer throws ClassCastException.
        long period = (Long) map.get("period");
        switch (action) {
        case "start":
            parent.getHostMonitoring().start(period);
            break;
        case "stop":
            parent.getHostMonitoring().stop();
            break;
        default:
            throw new IllegalArgumentException("Invalid action:" + action);
        }
        return Empty.BYTE_ARRAY;
    }
}
