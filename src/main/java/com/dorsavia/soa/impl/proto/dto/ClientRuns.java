/*
 * Jackson-bound result listing process runs. runIds keeps the order in which runs were added, and
 * runInfo maps each id to its ProcessRun.
 */
package com.dorsavia.soa.impl.proto.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dorsavia.soa.spi.ProcessRun;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ClientRuns {

  public Collection<Integer> runIds = new ArrayList<>();
  public Map<Integer, ProcessRun> runInfo = new HashMap<>();

  public ProcessRun getRunInfo(int id) {
    return (runInfo == null) ? null : runInfo.get(id);
  }

  /**
   * Either collection is recreated if deserialization left it null. A run added twice appears
   * twice in runIds but only once in runInfo.
   */
  public void add(ProcessRun run) {
    if (runIds == null) {
      runIds = new ArrayList<>();
    }
    if (runInfo == null) {
      runInfo = new HashMap<>();
    }
    runIds.add(run.getId());
    runInfo.put(run.getId(), run);
  }

  @JsonProperty("runInfo")
  public void setRunInfo(Map<Integer, ProcessRun> runInfo) {
    this.runInfo = runInfo;
  }

}
