/*
 * Manages the agent on a remote host over SSH: it checks the Java version, uploads the agent
 * script and jar, and starts or stops the agent. Connections come from a pool that logs in as the
 * operating-system user running this server, and host addresses come from the server context.
 * Agent files live under the host's agent home in var, with the script at var/agent and the jar at
 * var/jars/agent.jar. Each endpoint is a POST that needs CONFIG_PSRV; the crontab endpoint goes
 * through the connected agent session, not SSH.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.repo.Host;
import com.dorsavia.psrv.util.ssh.ExecException;
import com.dorsavia.psrv.util.ssh.SshConnectionPool;
import com.dorsavia.psrv.util.ssh.SshHelper;

import flak.HttpException;
import flak.Query;
import flak.Request;
import flak.annotations.Post;
import flak.annotations.Route;
import flak.jackson.JSON;
import flak.login.WithPermission;

import java.io.File;
import java.net.InetAddress;

public class AgentSshHandler extends AbstractHandler {
    private static final Log log = Logging.get(AgentSshHandler.class);
    /**
     * Every SSH connection uses the user.name system property of this JVM as its login.
     */
    private final SshConnectionPool pool = new SshConnectionPool(System.getProperty("user.name"));

    public AgentSshHandler(ProcessServer srv) {
        super(srv);
    }


    @Route("/api/agent/testJavaVersion")
    @Post
    @JSON
    @WithPermission("CONFIG_PSRV")
    public String testJavaVersion(Query query) {
        try {
            String hostId = query.get("hostId");
            Host host = env.getHostById(hostId, true);
            // Returns the command output; any failure is logged and returned as text, not as an
            // HTTP error.
            return pool.getHelper(srv.getContext().getHostAddress(hostId)).exec(host.getJavaExecutable() + " -version");
        } catch (Exception e) {
            log.error(e);
            return e.toString();
        }
    }

    @Route("/api/agent/uploadAgent")
    @Post
    @JSON
    @WithPermission("CONFIG_PSRV")
    public String uploadAgent(Query query) {
        try {
            String hostId = query.get("hostId");
            Host host = env.getHostById(hostId, true);
            String address = srv.getContext().getHostAddress(hostId);
            SshHelper helper = pool.getHelper(address);
            uploadAgent(host, helper);
            return "OK";
        } catch (Exception e) {
            log.error(e);
            return e.toString();
        }
    }

    /**
     * Renders agent.sh with the server options and the server's host:port, e.g. "psrv1:8080", and
     * saves it to a temp file named agent-<hostId>. It then creates var/jars, uploads the script
     * to var/agent, makes it executable with mode 755 and uploads the jar. The mkdir must come
     * first, since it also creates var for the uploads.
     */
    private void uploadAgent(Host host, SshHelper helper) throws Exception {
        File jarFile = srv.web.getDownloadHandler().getAgentJarFile();
        File tmpFile = new File(srv.tmpDir, "agent-" + host.getId());

        String psrvHost = host.getPsrvHost();
        // When the host names no server address, the local machine's host name is used.
        if (psrvHost == null) psrvHost = InetAddress.getLocalHost().getHostName();

        String home = host.getAgentHome();
        String script = new ScriptLoader()
                .autoReplace(srv.opt, psrvHost + ":" + srv.opt.getHttpPort())
                .loadScript("/psrv/scripts/agent.sh");

        Files.store(tmpFile, script.getBytes());
        helper.exec("mkdir -p \"%s\"", home+"/var/jars");
        helper.uploadFile(tmpFile, home + "/var/agent");
        helper.exec("chmod 755 \"%s\"", home + "/var/agent");

        helper.uploadFile(jarFile, home + "/var/jars/agent.jar");
    }

    @Route("/api/agent/launchAgent")
    @Post
    @JSON
    @WithPermission("CONFIG_PSRV")
    public String launchAgent(Query query) throws Exception {
        String hostId = query.get("hostId");
        Host host = env.getHostById(hostId, true);
        String address = srv.getContext().getHostAddress(hostId);
        try {
            SshHelper helper = pool.getHelper(address);
            uploadAgent(host, helper);
            // The agent is uploaded again on every launch before start runs; an ExecException
            // becomes HTTP 520 with the command output, and other exceptions propagate.
            return helper.exec("\"%s/agent\" start", host.getAgentHome()+"/var");
        } catch (ExecException e) {
            throw new HttpException(520, e.getOutput());
        }
    }

    @Route("/api/agent/stopAgent")
    @Post
    @JSON
    @WithPermission("CONFIG_PSRV")
    public String stopAgent(Query query) throws Exception {
        String hostId = query.get("hostId");
        Host host = env.getHostById(hostId, true);
        String address = srv.getContext().getHostAddress(hostId);
        try {
            // Stopping uploads nothing and only runs the existing script with stop.
            return pool.getHelper(address).exec("\"%s/agent\" stop", host.getAgentHome()+"/var");
        } catch (ExecException e) {
            throw new HttpException(520, e.getOutput());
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

}
