/*
 * Plain value holder for an agent's host id, process id, connection status and start time.
 */
package com.dorsavia.psrv.agent;

public class AgentStatus
{
	public String id;
	public int pid;
	public HostStatus status;
	public long startTime;
	public AgentStatus(String id, int pid, HostStatus status, long startTime)
	{
		this.id = id;
		this.pid = pid;
		this.status = status;
		this.startTime = startTime;
	}
}
