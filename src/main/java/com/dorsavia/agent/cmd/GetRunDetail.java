/*
 * Returns the JSON description of one run of a process, looked up by the process id and run id in
 * the request map.
 */
package com.dorsavia.agent.cmd;

import com.dorsavia.agent.Agent;
import com.dorsavia.agent.LocalRunInfo;
import com.dorsavia.agent.common.CSConst;
import com.dorsavia.agent.common.Command;

import java.util.Map;

public class GetRunDetail extends Command<Agent> {
    public GetRunDetail(Agent agent) {
        super(agent, "GET_RUN", CSConst.REQ_GET_RUN);
    }

    @Override
    protected String query0(Object req) throws Exception {
        Map<String, ?> map = (Map<String, ?>) req;
        String processId = (String) map.get("processId");
        // runId is parsed from its string form, so an Integer or a numeric String both work; a
        // missing value becomes "null" and fails in parseInt.
        Integer runId = Integer.parseInt(String.valueOf(map.get("runId")));
        LocalRunInfo run = parent.getRunInfo(processId, runId);
        if (run == null)
            throw new RuntimeException("Run info not found: processId="+processId+" runId="+runId);
        // A running run is refreshed and persisted before it is serialized, so the stored record
        // matches what is returned.
        if (run.running) {
            run.refresh();
            parent.persist(run);
        }
        return RunUtils.toRunInfoJson(run);
    }

}
