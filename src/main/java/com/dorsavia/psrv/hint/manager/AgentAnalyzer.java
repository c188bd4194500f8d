/*
 * Checks connected agents and environment hosts and updates the shared hint list. compute stores
 * the list in a field, then runs three passes: per-agent default-route and JDK checks, a per-host
 * loopback-route check, and a per-host unknown-network check. The first two passes use addOrRemove
 * with a condition, so each of their hints is built every run and kept only while the condition
 * holds. The unknown-network pass only ever adds. The private passes read the list field, so they
 * work only after compute has set it.
 */
package com.dorsavia.psrv.hint.manager;

import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentManager;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.hint.hints.AgentUsingWrongIP;
import com.dorsavia.psrv.hint.hints.HostUnknownNetwork;
import com.dorsavia.psrv.hint.hints.HostWithLoopBackAddress;
import com.dorsavia.psrv.hint.hints.OldJDKAgentHint;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.hint.tool.HintManager;
import com.dorsavia.psrv.repo.Host;

public class AgentAnalyzer implements HintManager {

    private final BusAgentManager mgr;
    private final ProcessServer srv;
    /**
     * Set on each compute call and used by every private pass.
     */
    private HintListManager list;

    public AgentAnalyzer(ProcessServer srv) {
        this.mgr = srv.getAgentManager();
        this.srv = srv;
    }

    @Override
    public void compute(HintListManager list) {
        this.list = list;

        analyzeAgents();
        analyzeLoopBackAddresses();
        analyzeLocalUnsetLocalAgent();
    }

    private void analyzeLoopBackAddresses() {
        for (Host host : srv.getEnvironment().getHosts()) {
            String wrong = null;
            for (String addr : host.getRoutes().values()) {
                if (addr.startsWith("127.")) {
                    wrong = addr;
                    break;
                }
            }

            // The hint is built even when wrong is null, so addOrRemove can drop a hint left by an
            // earlier run once the host no longer has a loopback route.
            HostWithLoopBackAddress hint = new HostWithLoopBackAddress(host, wrong);
            // A final copy of the result, so the lambda can capture it.
            final boolean invalid = wrong != null;
            list.addOrRemove(hint, () -> invalid);
        }
    }

    /**
     * Adds at most one hint per host, on the first network name with the "unknown_" prefix. It
     * uses addHint rather than addOrRemove, so this pass never removes a hint.
     */
    private void analyzeLocalUnsetLocalAgent() {
        for (Host host : srv.getEnvironment().getHosts()) {
            for (String netName : host.getRoutes().keySet()) {
                if (netName.startsWith("unknown_")) {
                    list.addHint(new HostUnknownNetwork(host, host.getDefaultAddress()));
                    break;
                }
            }
        }
    }

    private void analyzeAgents() {
        for (BusAgentSession ag : mgr.getAgents()) {
            checkDefaultRoute(ag);
            checkJDKVersion(ag);
        }
    }

    private void checkJDKVersion(BusAgentSession ag) {
        // Agents running on a JDK older than 17 get a hint
        Integer jdkVersion = ag.getJdkVersion();
        OldJDKAgentHint hint = new OldJDKAgentHint(ag.getHost().getId(), jdkVersion);
        // A null version never triggers the hint: a version of 11 adds or keeps it, while 17 or
        // null removes it.
        list.addOrRemove(hint, () -> jdkVersion != null && jdkVersion < 17);
    }

    private void checkDefaultRoute(BusAgentSession ag) {
        // Check the agent does not connect with a wrong address for its host
        Host host = mgr.srv.getEnvironment().getHostById(ag.getHost().getId(), true);
        AgentUsingWrongIP hint = new AgentUsingWrongIP(mgr.srv.getContext(), ag, host);
        list.addOrRemove(hint, () -> mgr.isAgentUsingWrongIP(ag, host));
    }
}
