/*
 * Callback that receives a host together with its current agent status.
 */
package com.dorsavia.psrv.agent;

import com.dorsavia.psrv.repo.Host;

public interface HostStatusListener {
	public void onHostStatus(Host h, AgentStatus status); 
}
