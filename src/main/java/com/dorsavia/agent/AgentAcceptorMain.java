/*
 * Starts the agent from the command line. It parses the options, sends logging to standard output,
 * writes the pid and then starts the agent. A usage error prints its message and exits with status
 * 1. Any other exception prints its stack trace and exits with status 2.
 */
package com.dorsavia.agent;

import com.dorsavia.fmk2.agent.AgentLauncher;
import com.dorsavia.fmk2.agent.AgentOptions;
import com.dorsavia.util.appctx.DefaultAppContext;

/**
 * Main class for Agent
 */
public class AgentAcceptorMain {

    public static void main(String[] args) {
        try {
            AgentOptions opt = new AgentOptions(args);
            AgentLauncher.setUpLogging(System.out, opt);
            
            Agent agent = new Agent(new DefaultAppContext(), opt);
            agent.writePid();
            agent.start();
        }
        catch(AgentOptions.Usage u) {
            System.out.println(u.getMessage());
            System.exit(1);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            System.exit(2);
        }
    }

}
