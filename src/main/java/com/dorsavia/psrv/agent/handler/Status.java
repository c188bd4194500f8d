/*
 * Handles forwarded STATUS commands: each message, a map, is unpacked field by field into one
 * receiveProcessStatus call on the manager, and null is returned.
 */
package com.dorsavia.psrv.agent.handler;

import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.ForwardedCommand;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.agent.BusAgentManager;

import java.util.Map;

public class Status extends ForwardedCommand<BusAgentManager> {

    private static final Log log = Logging.get(Status.class);

    public Status(BusAgentManager agent) {
        super(agent, "STATUS", CSConst.CMD_STATUS);
    }

    @Override
    @SuppressWarnings("unchecked")
    public byte[] exec0(Object m) throws Exception {
        // The raw message is logged before any cast, so a malformed one is still visible at debug
        // level.
        if(log.isDebugEnabled()){
            log.debug(m);
        }
        // A missing lastRun or pid passes as null. A value of another numeric type, such as Long,
        // throws ClassCastException.
        Map<String,?> map = (Map<String,?>)m;
        // id and hostId must be strings, while status is handed to EProcessStatus.from in whatever
        // type it arrives.
        parent.receiveProcessStatus(
                (String)map.get("id"),
                (String)map.get("hostId"),
                EProcessStatus.from(map.get("status")),
                (Integer)map.get("lastRun"),
                (Integer)map.get("pid"));

        return null;
    }
}
