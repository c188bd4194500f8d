/*
 * Exposes HTTP endpoints that read and write the crontab of a host through that host's connected
 * agent session. Reading returns the agent's settings plus a sample crontab built from a bundled
 * template. Writing needs CONFIG_PSRV and sends the raw request body to the agent.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.util.Maps;

import flak.Query;
import flak.Request;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.io.IOException;
import java.util.Map;

public class AgentCronHandler extends AbstractHandler {
    private static final Log log = Logging.get(AgentCronHandler.class);

    public AgentCronHandler(ProcessServer srv) {
        super(srv);
    }

    @JSON
    @Route("/api/agent/crontabSettings")
    public Map getCronTabSettings(Query query) {
        String hostId = query.get("hostId");
        Host host = env.getHostById(hostId, true);
        // The host is resolved before the agent is looked up.
        BusAgentSession agent = srv.getAgentManager().getSessionForHostId(hostId);
        if (agent != null) {
            Map<String, Object> resp = agent.getCrontabSettings();
            // Adds the sample to the map the agent returned and sends that same map back.
            resp.put("sampleCronTab", getCronTabSample(host, resp));
            return resp;
        } else {
            // A missing agent gives an ordinary JSON map with an error entry, not an HTTP error.
            return Maps.mapify("error", "Agent not connected: " + hostId);
        }
    }

    @Route("/api/agent/crontab")
    @Post
    @JSON
    @WithPermission("CONFIG_PSRV")
    public String setCronTab(Request r, Query q) throws Exception {
        String hostId = q.get("hostId");
        String data = new String(Files.readFully(r.getInputStream()));
        BusAgentSession agent = srv.getAgentManager().getSessionForHostId(hostId);
        if (agent == null) {
            throw new IllegalStateException("Agent not connected: " + hostId);
        }
        return agent.setCronTab(data);
    }

    private String getCronTabSample(Host host, Map<String, Object> remote) {
        try {
            String sample = new String(Files.load("/psrv/scripts/crontab_agent_sample"));
            // Fills the template, e.g. %HOME% becomes the agent's reported agentHome and %JAVA%
            // becomes the host's Java executable path.
            return sample.replace("%HOME%", (CharSequence) remote.get("agentHome")).replace("%JAVA%", host.getJavaExecutable());
        } catch (IOException e) {
            log.error(e);
            // A load failure is logged and returned as the sample text itself.
            return "ERROR: " + e;
        }
    }
}
