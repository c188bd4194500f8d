/*
 * Handles the agent's acceptor service requests. Only the remote service "agent-bus" is accepted,
 * and any other name makes token generation or initiation throw IllegalArgumentException. The
 * token comes from the acceptorToken file under the agent home, decrypted when needed, or is
 * "DEFAULT" until that file exists. The connect timeout is taken from the agent options.
 */
package com.dorsavia.agent;

import com.dorsavia.fmk2.util.cfg.PasswordPty;
import com.dorsavia.io.Files;
import com.dorsavia.netutils.tcp.mplex.AcceptorService;

import java.io.File;
import java.io.IOException;

/**
 * {@link AcceptorService.Helper} implementation for agent. Provides the
 * token for the agent bus service.
 */
public class AgentAcceptor implements AcceptorService.Helper {
    private final Agent agent;

    public AgentAcceptor(Agent agent) {
        this.agent = agent;
    }

    @Override
    public String generateToken(String remoteService) throws IOException {
        switch (remoteService) {
            case "agent-bus":
                return readToken();
            default:
                throw new IllegalArgumentException("Unsupported service: " + remoteService);
        }
    }

    private String readToken() throws IOException {
        // The file is read on every call, so a token file written later takes effect for the next
        // connection.
        File file = agent.opt.getHome().resolve("acceptorToken").toFile();
        if (file.exists()) {
            return PasswordPty.decryptIfNeeded("acceptor token", new String(Files.load(file.getAbsolutePath())));
        } else {
            // return default token if file has not been generated yet
            return "DEFAULT";
        }
    }

    @Override
    public void triggerInitiate(AcceptorService.Initiate query) {
        if( query.getRemoteService().equals("agent-bus")) {
            // Ok, nothing to do
        } else
            throw new IllegalArgumentException("Unsupported service: " + query.getRemoteService());
    }

    @Override
    public long getConnectTimeoutMillis(String remoteService) {
        return agent.opt.getAcceptorTimeout();
    }

}
