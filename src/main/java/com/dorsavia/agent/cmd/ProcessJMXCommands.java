/*
 * Serves JMX requests for processes the agent monitors by looking up each process's remote monitor
 * by id and delegating to it. disconnect and reconnect reject an id with no monitor by throwing
 * IllegalArgumentException. reconnect first tears down the current JMX connection, then either
 * publishes over the bus or connects directly, depending on the process's current run. execute
 * parses a JSON query and runs one JMX operation synchronously, then returns a promise that is
 * already resolved.
 */
package com.dorsavia.agent.cmd;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsavia.agent.Agent;
import com.dorsavia.agent.RunMonitor;
import com.dorsavia.agent.monitor.RemoteProcessMonitor;
import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.PromiseImpl;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.common.JMXExecutionQuery;

import java.io.IOException;

import javax.management.ObjectName;

public class ProcessJMXCommands {

    private static final Log log = Logging.get(ProcessJMXCommands.class);

    private final Agent agent;

    public ProcessJMXCommands(Agent agent) {
        this.agent = agent;
    }

    /**
     * Stop JMX connection to the underlying process.
     *
     * @param processId the id of the process
     * @return the disconnection promise
     */
    public PromiseImpl<String> disconnect(String processId) throws IOException {
        log.info("Disconnect JMX: " + processId);
        RemoteProcessMonitor pm = agent.getProcessMonitor(processId);
        if (pm != null) {
            return pm.disconnectJMX();
        } else {
            throw new IllegalArgumentException("Unknown process: " + processId);
        }
    }


    /**
     * Stop current JMX connection (if any) and start JMX connection to the underlying process.
     *
     * @param processId the id of the process
     * @return a promise resolved with "OK"
     */
    public Promise<Object> reconnect(String processId) {
        log.info("Reconnect JMX: " + processId);
        RemoteProcessMonitor pm = agent.getProcessMonitor(processId);
        if (pm != null) {
            return pm.disconnectJMX()
                    .thenCompose(__ -> {
                        RunMonitor run = agent.getCurrentRun(processId);
                        // If a current run exists and is not in self-monitor state, the monitor
                        // publishes over the agent's bus under the agent's server id. With no run,
                        // or a self-monitoring run, a plain async connect is used.
                        if (run != null && !Agent.isSelfMonitor(run.getState())) {
                            return pm.startPublishing(agent.bus, agent.getSrvId());
                        } else {
                            return pm.connectAsync();
                        }
                    })
                    .thenApply(__ -> "OK");
        } else {
            throw new IllegalArgumentException("Unknown process: " + processId);
        }
    }

    public Promise<String> execute(String params) throws Exception {
        PromiseImpl<String> promise = new PromiseImpl<>();
        ObjectMapper mapper = new ObjectMapper();
        // A malformed JSON body throws here, before any monitor is looked up.
        JMXExecutionQuery query = mapper.readValue(params, JMXExecutionQuery.class);

        // An unknown process id leaves pm null, so the NullPointerException from the call below is
        // caught and rethrown as IllegalStateException.
        RemoteProcessMonitor pm = agent.getProcessMonitor(query.getProcessId());
        try {
            pm.executeJMX(
                    new ObjectName(query.getObjectName()),
                    query.getJmxCall(),
                    query.getJmxParamsList(),
                    query.getJmxParamsTypeList()
            );
        } catch (Exception e) {
            // Failures, including a malformed object name, are thrown to the caller rather than
            // rejecting the promise.
            throw new IllegalStateException("Error executing JMX command: " + e.getMessage(), e);
        }
        // The promise is resolved only after executeJMX has returned.
        promise.resolve("OK");
        return promise;
    }

}
