/*
 * Publishes instance monitoring events on the "/instance/monitor" topic after passing each one
 * through the monitor tree. The tree both records instance states and returns the event that gets
 * published. start must run before sendSnapshot, which reuses the service obtained there.
 */
package com.dorsavia.psrv.ws;

import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.psrv.mon.MonitorTree;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.mon.MonitoringEvent;
import com.dorsavia.soa.mon.MonitoringListener;
import com.dorsavia.soa.mon.PushMonitoringService;

public class InstanceStartMonitor implements MonitoringListener {

  private final Topic topic;
  private PushMonitoringService svc;
  private final MonitorTree tree;

  InstanceStartMonitor(WSBus bus, MonitorTree tree) {
    this.tree = tree;
    this.topic = bus.getTopic("/instance/monitor");
  }

  public void start(SOAContext ctx) throws Exception {
    // Waits with a longer bound (60_000) than the container monitor uses (5000).
    svc = ctx.queryService(PushMonitoringService.class).get(60_000);
    svc.subscribeAll("instance", this);
  }

  @Override
  public void onNext(MonitoringEvent event) {
    MonitoringEvent tweaked = tree.setInstanceStates(event);
    topic.publishUpdate(tweaked);
  }

  void sendSnapshot(MonitoringListener lis) {
    // The snapshot listener is subscribed, then cancelled in the then-callback. Unlike onNext, its
    // events do not pass through the tree.
    svc.subscribeAll("instance", lis).then(Subscription::cancel);
  }
}
