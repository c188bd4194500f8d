/*
 * Holds per-process session state on the server: a fixed identity (bus id, process and host id,
 * session token), a mutable protocol version, process and auth info set after creation, and the
 * set of services the process has used. Only the accessed-service methods are synchronized, and
 * the other getters and setters take no lock.
 */
package com.dorsavia.soa.impl.ibus.srv;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.soa.ProcessInfo;
import com.dorsavia.soa.ServiceInfo;
import com.dorsavia.soa.impl.ProcessSession;

import java.util.HashSet;

public class SOASession implements ProcessSession {

  private static final Log log = Logging.get(SOASession.class);

  private final long sessionToken;
  private int protocolVersion;
  private int busID;
  private final String processId, hostId;
  private ProcessInfo processInfo;

  private ClientAuthInfo authInfo;

  private HashSet<String> accessedServices = new HashSet<>();

  public SOASession(int busID, String processId, String hostId, long sessionToken,
                    int protocolVersion) {
    this.protocolVersion = protocolVersion;
    // A token of -1 is logged as absent.
    if (log.isDebugEnabled()) log.debug("Created new SOASession: busID=%d processId=%s token present: %s",
        busID, processId, sessionToken != -1);
    this.busID = busID;
    this.processId = processId;
    this.hostId = hostId;
    this.sessionToken = sessionToken;
  }

  public long getSessionToken() {
    return sessionToken;
  }

  public int getBusID() {
    return busID;
  }

  @Override
  public String getProcessId() {
    return processId;
  }

  @Override
  public String getHostId() {
    return hostId;
  }

  /**
   * Throws until setProcessInfo has been called with a non-null value.
   */
  public ProcessInfo getProcessInfo() {
    if (processInfo == null) {
      throw new IllegalStateException("ProcessInfo not yet defined for session " + this);
    } else {
      return processInfo;
    }
  }

  public void setProcessInfo(ProcessInfo processInfo) {
    this.processInfo = processInfo;
  }

  public void setAuthInfo(ClientAuthInfo auth) {
    this.authInfo = auth;
  }

  public ClientAuthInfo getAuthInfo() {
    return authInfo;
  }

  /**
   * Entries are keyed as type:name, so type db and name main give db:main. removeAccessedService
   * builds the same key from ServiceInfo, and a repeated add keeps a single entry.
   */
  public synchronized void addAccessedService(String type, String name) {
    accessedServices.add(type + ":" + name);
  }

  public synchronized void removeAccessedService(ServiceInfo serviceInfo) {
    accessedServices.remove(serviceInfo.getType() + ":" + serviceInfo.getName());
  }

  /**
   * Returns a copy taken under the lock, so callers can iterate it while other threads add or
   * remove entries.
   */
  public synchronized String[] getAccessedServices() {
    return accessedServices.toArray(new String[accessedServices.size()]);
  }

  public int getProtocolVersion() {
    return protocolVersion;
  }

  public void setProtocolVersion(int protocolVersion) {
    this.protocolVersion = protocolVersion;
  }

  @Override
  public String toString() {
    return "SOASession{" +
        "busID=" + busID +
        ", processId='" + processId + '\'' +
        '}';
  }
}
