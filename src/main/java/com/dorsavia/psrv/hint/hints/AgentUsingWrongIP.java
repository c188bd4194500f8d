/*
 * Environment warning for a host, recording the IP of its connected agent's session next to the
 * host's address on the context's current network, plus the host's name and id; the id is the
 * prefix plus host id.
 */
package com.dorsavia.psrv.hint.hints;

import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.soa.SOAContext;

public class AgentUsingWrongIP extends Hint {
    public static final String AGENT_WRONG_IP_PREFIX = "agent-wrong-ip-";

    public AgentUsingWrongIP (SOAContext ctx, BusAgentSession agent, Host host) {
        super(Type.AGENT_WRONG_IP, Scope.ENVIRONMENT, AGENT_WRONG_IP_PREFIX + host.getId(), Severity.WARNING);

        this.put("agentIp", agent.getSession().getIP());
        this.put("hostIp", host.getAddressFromNetwork(ctx.getCurrentNetwork()));
        this.put("hostName", host.getName());
        this.put("hostId", host.getId());
    }


}
