/*
 * Connects process server state to WebSocket clients through a WSBus. It caches the latest process
 * status, schedule compliance and per-process monitor data, so onSubscribe can send each new
 * subscriber a snapshot. Live changes are pushed as topic updates. The constructor publishes a
 * status for the server itself. start then wires listeners on notifications, environment events,
 * the agent manager, both start monitors and failover, and creates the event adapter that
 * user-hint subscriptions need.
 */
package com.dorsavia.psrv.ws;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorsavia.agent.EProcessStatus;
import com.dorsavia.agent.cmd.dto.RunInfo;
import com.dorsavia.agent.utils.SysUtil;
import com.dorsavia.fmk2.util.Subscriber;
import com.dorsavia.fmk2.util.evt.ListEvent;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.ProcessStatus;
import com.dorsavia.psrv.agent.AgentStatus;
import com.dorsavia.psrv.agent.BusAgentSession;
import com.dorsavia.psrv.agent.handler.MonitorData;
import com.dorsavia.psrv.failover.FailoverStatus;
import com.dorsavia.psrv.hint.tool.Hint;
import com.dorsavia.psrv.hint.tool.HintListManager;
import com.dorsavia.psrv.mon.MonitorTree;
import com.dorsavia.psrv.mon.ProcessMonitor;
import com.dorsavia.psrv.sched.ProcessScheduleCompliance;
import com.dorsavia.psrv.util.Json;
import com.dorsavia.util.Disposeable;

import flak.login.FlakSession;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;

import org.java_websocket.WebSocket;

public class EventServer implements Disposeable, WSBus.Listener {

  private static final Log log = Logging.get(EventServer.class);

  private final ProcessServer srv;
  private final MonitorTree tree;

  /**
   * Keyed by process id, and the latest value replaces the previous one. Hashtable methods are
   * synchronized. Entries are removed only when a process DELETE event arrives.
   */
  private final Map<String, ProcessStatus> processStatusCache = new Hashtable<>();
  private final Map<String, ProcessScheduleCompliance> scheduleComplianceCache = new Hashtable<>();
  private final InstanceStartMonitor instanceStartMonitor;

  private final ContainerStartMonitor containerStartMonitor;

  public final WSBus bus;

  private WSEventAdapter eventAdapter;

  public EventServer(ProcessServer srv, MonitorTree tree) throws Exception {
    // This object is passed as the bus listener, which is how onSubscribe receives each client
    // subscription.
    this.bus = new WSBus(srv.opt.getWebSocketPort(), this, srv.boot.getSSLContext(),
        srv.web.getSessionManager(), srv.opt);
    this.srv = srv;
    this.tree = tree;
    this.instanceStartMonitor = new InstanceStartMonitor(bus, tree);
    this.containerStartMonitor = new ContainerStartMonitor(bus);
    // Seeds the cache and tree with an entry under id "PSRV" that is up, carrying the current
    // process pid.
    publishProcessStatus(createPsrvStatus());
  }

  public static void checkWsPort(CSOptions opt) throws IOException {
    int port = opt.getWebSocketPort();
    // Port 0 skips the check. Otherwise a ServerSocket is bound and closed at once, so an occupied
    // port fails with an IOException thrown to the caller.
    if (port != 0) {
      try (ServerSocket s = new ServerSocket(port)) {
        if (log.isDebugEnabled()) {
          log.debug("ws port %d is available", s.getLocalPort());
        }
      }
    }
  }

  private ProcessStatus createPsrvStatus() {
    return new ProcessStatus("PSRV", "PSRV-host", EProcessStatus.up, -1, SysUtil.getPid());
  }

  public void start() throws Exception {
    log.info("WebSockets listening on websocketPort %s", srv.opt.getWebSocketPort());

    bus.start();
    // Created only here. User-hint subscriptions in onSubscribe dereference it, so they rely on
    // start having run.
    eventAdapter = new WSEventAdapter(srv, bus);

    Topic activities = bus.getTopic("/activity");
    // Each settings change goes out on the /activity topic, but the event is labelled
    // "/api/settings".
    srv.opt.subscribe(cfg -> activities.publishUpdate("/api/settings", cfg));

    srv.notif.addListener(e -> {
      switch (e.getType()) {
        case INSERT:
          activities.publishInsert(e.getActivity());
          break;
        case UPDATE:
          activities.publishUpdate(e.getActivity());
          break;
        case DELETE:
          activities.publishDelete(e.getActivity());
          break;
        default:
      }
    });

    srv.getEnvironment().events().subscribe(com.dorsavia.psrv.repo.Process.class, e -> {
      if (e.getType() == ListEvent.Type.DELETE) {
        // The first element of the delete event is treated as the deleted process. Its cached
        // status, its schedule compliance and its tree entry are dropped.
        com.dorsavia.psrv.repo.Process process = (com.dorsavia.psrv.repo.Process) e.elements().iterator().next();
        processStatusCache.remove(process.getId());
        scheduleComplianceCache.remove(process.getId());
        tree.removeProcess(process.getId());
      } else if (e.getType() == ListEvent.Type.UPDATE) {
        // On update, disabled processes are removed from the tree only, while their cached status
        // and compliance stay.
        e.elements().stream().map(p -> (com.dorsavia.psrv.repo.Process) p).filter(p -> !p.isEnabled())
            .map(com.dorsavia.psrv.repo.Process::getId).forEach(tree::removeProcess);
      }
    });

    srv.getAgentManager().subscribeProcessStatus(s -> {
      publishProcessStatus(s);
      if (s.status == EProcessStatus.starting) {
        // A process entering starting loses its cached monitor data, and monitor subscribers
        // receive a DELETE for it, so the new run starts from an empty snapshot.
        resetMonitor(s.processId);
      }
    });

    srv.getAgentManager().subscribeHostStatus((hostInfo, status) -> publishHostStatus(status));

    srv.getAgentManager().subscribeRunInfo(this::publishRunInfo);

    this.instanceStartMonitor.start(srv.getContext());
    this.containerStartMonitor.start(srv.getContext());
    srv.getFailoverManager().subscribe(this::publishFailoverStatus);

    // Seeds the tree with each process's latest run, but only runs whose stop is set.
    srv.getEnvironment().getProcessIds().stream()
        .map(id -> srv.getAgentManager().getPersist().getLatestRun(id)).filter(Optional::isPresent)
        .map(Optional::get).filter(ri -> ri.stop != null).forEach(tree::setRunInfo);
  }

  @Override
  public void dispose() throws Exception {
    bus.dispose();
  }

  private void sendHostStatusSnapshot(WebSocket ws) {
    BusAgentSession[] agents = srv.getAgentManager().getAgents();
    for (BusAgentSession a : agents) {
      // A fresh SinglePublisher is made per agent, but all of them write to the same socket.
      WSPublisher bus = new SinglePublisher(ws);
      bus.publishUpdate("/host/status", a.getStatus());
    }
  }

  private void sendClientProcessSnapshot(WebSocket ws) {
    ProcessMonitor processMonitor = srv.getProcessMonitor();
    if (processMonitor != null) {
      processMonitor.sendSnapshot(ws);
    }
  }

  private void sendProcessStatusSnapshot(WebSocket ws) {
    SinglePublisher bus = new SinglePublisher(ws);
    processStatusCache.values().forEach(s -> {
      bus.publishUpdate("/process/status", s);
    });
  }

  private void sendScheduleComplianceSnapshot(WebSocket ws) {
    SinglePublisher bus = new SinglePublisher(ws);
    scheduleComplianceCache.values().forEach(s -> {
      bus.publishUpdate("/process/scheduleCompliance", s);
    });
  }

  private void sendRunInfoSnapshot(WebSocket ws) {
    SinglePublisher bus = new SinglePublisher(ws);
    // Unlike the seeding in start, this sends every latest run, including runs without a stop
    // value.
    srv.getEnvironment().getProcessIds().stream()
        .map(id -> srv.getAgentManager().getPersist().getLatestRun(id)).filter(Optional::isPresent)
        .forEach(ri -> {
          bus.publishUpdate("/runInfo", ri.get());
        });
  }

  private void sendFailoverStatus(WebSocket ws) {
    SinglePublisher bus = new SinglePublisher(ws);
    bus.publishUpdate("/failover", srv.getFailoverManager().getStatus());
  }

  public void publishProcessStatus(ProcessStatus ps) {
    // The steps run in order: tree, then cache, then container monitor (which clears
    // successful-init when the process is not running), then broadcast.
    tree.setProcessStatus(ps);
    processStatusCache.put(ps.processId, ps);
    containerStartMonitor.updateStatus(ps);
    bus.getTopic("/process/status").publishUpdate(ps);
  }

  public void publishProcessScheduleCompliance(ProcessScheduleCompliance sc) {
    tree.setProcessScheduleCompliance(sc);
    scheduleComplianceCache.put(sc.processId, sc);
    WSPublisher bus = this.bus.getTopic("/process/scheduleCompliance");
    bus.publishUpdate("/process/scheduleCompliance", sc);
  }

  public void publishHostStatus(AgentStatus status) {
    WSPublisher bus = this.bus.getTopic("/host/status");
    bus.publishUpdate("/host/status", status);
  }

  public void publishFailoverStatus(FailoverStatus status) {
    tree.setFailoverStatus(status);
    WSPublisher bus = this.bus.getTopic("/failover");
    bus.publishUpdate("/failover", status);
  }

  private void publishRunInfo(ListEvent<Object> e) {
    Topic topic = bus.getTopic("/runInfo");
    switch (e.getType()) {
      case INSERT:
        tree.setRunInfo((RunInfo) e.getFirst());
        topic.publishInsert(e.getFirst());
        break;
      case UPDATE:
        tree.setRunInfo((RunInfo) e.getFirst());
        topic.publishUpdate(e.getFirst());
        break;
      case DELETE:
        topic.publishDelete(e.getFirst());
        break;
      default:
    }
  }

  public void publishReload() {
    // Goes to all users rather than one topic, as a FORCE_RELOAD redux action.
    WSPublisher bus = this.bus.allUsers;
    bus.publishReduxAction("FORCE_RELOAD");
  }

  public ProcessStatus getProcessStatus(String id) {
    return processStatusCache.get(id);
  }

  public ProcessScheduleCompliance getScheduleCompliance(String id) {
    return scheduleComplianceCache.get(id);
  }

  public boolean isProcessSuccessfulInit(String id) {
    ProcessStatus processStatus = getProcessStatus(id);
    // Example: the cached status is up, but no container event with successfulInit has arrived, so
    // the result is false. A missing cache entry also gives false.
    return processStatus != null && processStatus.status == EProcessStatus.up
        && containerStartMonitor.isProcessSuccessfulInit(id);
  }

  @Override
  public void onSubscribe(WebSocket ws, String topic, FlakSession session) {
    // Snapshot replies go only to the subscribing socket, never to the whole topic.
    SinglePublisher bus = new SinglePublisher(ws);
    if ("/process/status".equals(topic)) {
      sendProcessStatusSnapshot(ws);
    } else if ("/host/status".equals(topic)) {
      sendHostStatusSnapshot(ws);
    } else if ("clientProcess".equals(topic)) {
      sendClientProcessSnapshot(ws);
    } else if ("/instance/monitor".equals(topic)) {
      // The events delivered through the monitor's temporary subscription are re-sent to this
      // client as updates.
      instanceStartMonitor.sendSnapshot(e -> {
        bus.publishUpdate("/instance/monitor", e);
      });
    } else if ("containerInit".equals(topic)) {
      containerStartMonitor.sendSnapshot(e -> {
        bus.publishUpdate("containerInit", e);
      });
    } else if ("/runInfo".equals(topic)) {
      sendRunInfoSnapshot(ws);
    } else if ("/process/scheduleCompliance".equals(topic)) {
      sendScheduleComplianceSnapshot(ws);
    } else if ("/failover".equals(topic)) {
      sendFailoverStatus(ws);
    } else if ("monitor".equals(topic)) {
      sendProcessMonitorSnapshot(ws);
    } else if ("/api/hint/user".equals(topic)) {
      // Without a session there is no user id, so nothing is subscribed.
      if (session == null) {
        return; // should not happen
      }

      String user = session.getUser().getId();
      if (log.isDebugEnabled()) {
        log.debug("subscribe client %s to user hints", user);
      }
      HintListManager userHints = srv.getHints().getUserHints(user);

      WSPublisher client = new SinglePublisher(ws);
      Subscriber<ListEvent<Object>> lis = new Subscriber<ListEvent<Object>>() {
        @Override
        public void onNext(ListEvent<Object> e) {
          try {
            // Hint list events are converted by the event adapter and sent to this client under
            // the subscribed topic.
            eventAdapter.publishListEvent(e, client, topic);
          } catch (Exception ex) {
            if (log.isDebugEnabled()) {
              log.debug(ex, "Error while sending to client - unsubscribing");
            }
            // A failed send removes this listener, so a gone client stops receiving hint events.
            userHints.events().unsubscribe(this);
          }
        }
      };
      userHints.events().subscribe(Hint.class, lis);
    } else {
      if (log.isDebugEnabled()) {
        log.debug("No snapshot will be sent for topic " + topic);
      }
    }
  }

  /**
   * Synchronized like publishProcessMonitor, so the map cannot change during iteration. Each
   * cached entry is sent as its own JSON message, and an entry that fails to serialize is logged
   * and skipped.
   */
  private synchronized void sendProcessMonitorSnapshot(WebSocket ws) {
    monitor.forEach((k, v) -> {
      try {
        ws.send(Json.MAP.writeValueAsString(v));
      } catch (JsonProcessingException e) {
        log.error(e);
      }
    });
  }

  public synchronized void publishProcessMonitor(MonitorData data, boolean useMonitorTree) {
    // Null ids are rejected with IllegalArgumentException before anything is cached or published.
    if (data.id == null) {
      throw new IllegalArgumentException();
    }

    MonitorData cached = monitor.get(data.getId());
    if (cached == null) {
      // first data seen for this process: cache a copy as its snapshot
      cached = data.copy();
      cached.action = WSEvent.Action.SNAPSHOT;
      monitor.put(data.id, cached);
    } else {
      if (data.data != null) {
        // Merges the incoming keys over the cached ones. For example, cached {a:1} plus incoming
        // {b:2, a:3} gives {a:3, b:2}.
        cached.data.putAll(data.data);
      }
    }

    if (useMonitorTree) {
      // The tree receives both the merged cached data and the incoming delta.
      tree.updateProcessMonitorData(cached, data);
    }

    // Subscribers get the incoming data as received, not the merged cache.
    bus.getTopic("monitor").publish(data);
  }

  public synchronized Map<String, MonitorData> getMonitorData() {
    // A shallow copy, so callers can iterate without the lock, but the MonitorData objects are
    // shared with the cache.
    return new HashMap<String, MonitorData>(monitor);
  }

  /**
   * Guarded by this object's lock. Every method that touches it is synchronized.
   */
  private final Map<String, MonitorData> monitor = new HashMap<>();

  public synchronized void resetMonitor(String processId) {
    monitor.remove(processId);
    MonitorData data = new MonitorData();
    data.id = processId;
    data.action = WSEvent.Action.DELETE;
    bus.getTopic("monitor").publish(data);
  }
}
