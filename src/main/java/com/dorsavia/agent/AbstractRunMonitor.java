/*
 * A base RunMonitor that answers the run id, process id and pid from one LocalRunInfo and saves
 * that state through the owning Agent. Subclasses share both as protected final fields. persist
 * writes the state as it is at call time, so changes must be made before calling it.
 */
package com.dorsavia.agent;

import java.io.IOException;

public abstract class AbstractRunMonitor implements RunMonitor {
    protected final LocalRunInfo state;
    protected final Agent agent;
    public AbstractRunMonitor(Agent agent, LocalRunInfo state) {
        this.agent = agent;
        this.state = state;
    }
    public void persist() throws IOException {
        agent.persist(state);
    }
    @Override
    public LocalRunInfo getState() {
        return state;
    }
    @Override
    public int getRunId() {
        return state.id;
    }
    @Override
    public String  getProcessId() {
        return state.processId;
    }
    @Override
    public int getPid() {
        return state.pid;
    }
}
