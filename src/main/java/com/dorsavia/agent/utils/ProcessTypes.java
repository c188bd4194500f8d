/*
 * String constants naming kinds of process: psrv, process, agent and client.
 */
package com.dorsavia.agent.utils;

public interface ProcessTypes {

  String PSRV = "psrv";
  String PROCESS = "process";
  String AGENT = "agent";
  String CLIENT = "client";

}
