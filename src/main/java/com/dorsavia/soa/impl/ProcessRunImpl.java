/*
 * Mutable record of one process run: run id, process id, start time and class path, returned
 * through the ProcessRun getters. The no-arg constructor is marked as the Jackson creator so a
 * deserialiser can build an empty instance and fill it through the setters. The three-argument
 * constructor leaves the class path null.
 */
package com.dorsavia.soa.impl;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.dorsavia.soa.spi.ProcessRun;

public class ProcessRunImpl implements ProcessRun {
    private int runId;
    private String processId;
    private long startTime;
    private String classpath;

    /**
     * Fields keep their defaults (0 and null) until the setters run.
     */
    @JsonCreator
    public ProcessRunImpl() { }

    public ProcessRunImpl(int runId, String processId, long startTime) {
        this.runId = runId;
        this.processId = processId;
        this.startTime = startTime;
    }

    @Override
    public int getId() {
        return runId;
    }

    @Override
    public String getProcessId() {
        return processId;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public String getClassPath() {
        return classpath;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setId(int runId) {
        this.runId = runId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setClassPath(String classpath) {
        this.classpath = classpath;
    }
}
