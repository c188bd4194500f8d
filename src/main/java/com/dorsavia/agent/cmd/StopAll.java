/*
 * Handles the STOP_ALL agent command by logging the request and having the parent agent kill all
 * of its processes.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;

public class StopAll extends Command<Agent> {
    private static final Log log = Logging.get(StopAll.class);

    public StopAll(Agent parent) {
        super(parent, "STOP_ALL", CSConst.CMD_STOP_ALL);
    }

    @Override
    protected Object query0(Object req) throws Exception {
        // Logging comes first, so the request still appears in the log if killAllProcesses throws.
        log.info("Stopping all processes");
        // The request is never read, and the command always returns null.
        parent.killAllProcesses();
        return null;
    }
}
