/*
 * Keeps a set of process ids whose container monitoring events report successfulInit as true, and
 * forwards every container event to the "containerInit" bus topic. Ids enter the set on SNAPSHOT
 * or UPDATE events and leave it on DESTROY events or when updateStatus sees a status that is not
 * running. start must run before sendSnapshot, because svc is only assigned there.
 */
package com.dorsavia.psrv.ws;

import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.mon.MonitoringEvent;
import com.dorsavia.soa.mon.MonitoringListener;
import com.dorsavia.soa.mon.PushMonitoringService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ContainerStartMonitor implements MonitoringListener {

  private PushMonitoringService svc;
  private final WSBus bus;
  /**
   * Wrapped with Collections.synchronizedSet, so each add, remove and contains call is
   * synchronized on its own.
   */
  private Set<String> successfulInits = Collections.synchronizedSet(new HashSet<>());

  public ContainerStartMonitor(WSBus bus) throws Exception {
    this.bus = bus;
  }

  public void start(SOAContext ctx) throws Exception {
    svc = ctx.queryService(PushMonitoringService.class).get(5000);
    svc.subscribeAll("container", this);
  }

  @Override
  public void onNext(MonitoringEvent event) {
    updateSuccessfulInits(event);
    bus.getTopic("containerInit").publishUpdate(event);
  }

  public void sendSnapshot(MonitoringListener lis) {
    // Subscribes the given listener to all container events and cancels that subscription in the
    // then-callback, so the listener is not left subscribed.
    svc.subscribeAll("container", lis).then(Subscription::cancel);
  }

  // Tracks processes whose container events carry successfulInit=true
  private void updateSuccessfulInits(MonitoringEvent event) {
    String processId = event.getId();
    Map<String, Object> data = event.getData();
    // Events without successfulInit=true are ignored, including DESTROY events; such a process
    // leaves the set only through updateStatus.
    if (data == null || !Objects.equals(Boolean.TRUE, data.get("successfulInit"))) {
      return;
    }
    switch (event.getType()) {
      case SNAPSHOT:
      case UPDATE:
        successfulInits.add(processId);
        break;
      case DESTROY:
        successfulInits.remove(processId);
        break;
      default:
    }

  }

  public boolean isProcessSuccessfulInit(String processId) {
    return successfulInits.contains(processId);
  }

  void updateStatus(ProcessStatus ps) {
    // Any non-running status clears the flag, so a restarted process must report successfulInit
    // again.
    if (!ps.status.isRunning()) {
      successfulInits.remove(ps.processId);
    }
  }
}
