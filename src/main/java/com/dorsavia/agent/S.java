/*
 * Groups configuration property definitions into schemas. BugReport selects what a bug report
 * covers: process, run, environment, logs, thread dump, configs, updated files, repository and
 * full history. AgentState holds a network string.
 */
package com.dorsavia.agent;

import com.dorsavia.fmk2.util.cfg.BoolPty;
import com.dorsavia.fmk2.util.cfg.IntPty;
import com.dorsavia.fmk2.util.cfg.P;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.StringPty;

public interface S {

  interface BugReport {
    StringPty PROCESS_ID = P.p("processId").str();
    IntPty RUN_ID = P.p("runId").num();
    BoolPty IS_AGENT = P.p("isAgent").bool();
    BoolPty INCLUDE_ENV = P.p("includeEnv").bool();
    BoolPty PROCESS_LOGS = P.p("processLogs").bool();
    BoolPty THREAD_DUMP = P.p("threadDump").bool();
    BoolPty PROCESS_CONFIGS = P.p("processConfigs").bool();
    BoolPty INCLUDE_UPDATED_FILES = P.p("includeUpdatedFiles").bool();
    BoolPty INCLUDE_REPO = P.p("includeRepo").bool();
    BoolPty FULL_HISTORY = P.p("fullHistory").bool();

    /**
     * Interface fields are initialized in textual order, so every property above exists when
     * Schema.create receives this interface.
     */
    Schema _SCHEMA = Schema.create(BugReport.class);
  }

  interface AgentState {
    StringPty NETWORK = P.p("network").str();

    Schema _SCHEMA = Schema.create(AgentState.class);
  }
}
