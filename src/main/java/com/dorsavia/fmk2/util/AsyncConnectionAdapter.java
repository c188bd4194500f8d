package com.dorsavia.fmk2.util;

import com.dorsavia.event.EventQueue;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Connectable;
import com.dorsavia.net.ConnectionEvent;
import com.dorsavia.net.ConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Runs registered actions on connection events. Event handling and registration both go through
 * queue.
 */
public class AsyncConnectionAdapter implements ConnectionListener {
  
  private static final Log log = Logging.get(AsyncConnectionAdapter.class);

  private final EventQueue queue;
  private final Connectable con;
  private final List<Runnable> onCnxConnected = new ArrayList<>();
  private final List<Runnable> onCnxFailed = new ArrayList<>();
  private final List<Runnable> onCnxDisconnected = new ArrayList<>();
  private ConnectionEvent lastEvt;
  private PromiseImpl<Connectable> connectedPromise = null;

  public AsyncConnectionAdapter(EventQueue queue, Connectable con) {
    this.queue = Objects.requireNonNull(queue);
    this.con = Objects.requireNonNull(con);
    this.con.addConnectionListener(this);
  }
  
  /**
   * Always returns the same promise once created. It stays resolved after a later disconnection.
   */
  public synchronized Promise<Connectable> onceConnected() {
    if (connectedPromise == null) {
      connectedPromise = new PromiseImpl<>();
      if (con.isConnected())
        connectedPromise.resolve(con);
    }
    return connectedPromise;
  }

  /** registers an action to be executed when this object is successively connected then immediately executes the
   * given actions in case we are already connected.
   * In case of reconnection after disconnection, all actions are re-executed in order of addition */
  public void onCnxConnected(Runnable... tasks) {
    // Only the newly given tasks run at once; tasks registered earlier are not re-run. The
    // connected check asks con, not lastEvt.
    queue.testInvokeLater(() -> {
      Collections.addAll(onCnxConnected, tasks);
      if (con.isConnected()) {
        for (Runnable task:tasks)
          runIsolated(task);
      }  
    });
  }

  /** registers an action to be executed when this object is successively failed after being created or immediately
   * executes the given actions in case the last connection event was a failure */
  public void onCnxFailed(Runnable... tasks) {
    queue.testInvokeLater(() -> {
      Collections.addAll(onCnxFailed, tasks);
      // Nothing runs immediately until a first event has been seen.
      if (lastEvt != null && lastEvt.isFailure()) {
        for (Runnable task:tasks)
          task.run();
      }
    });
  }

  /** registers an action to be executed when this object is successively disconnected after being created or immediately
   * executes the given actions in case we already are disconnected */
  public void onCnxDisconnected(Runnable... tasks) {
    queue.testInvokeLater(() -> {
      Collections.addAll(onCnxDisconnected, tasks);
      if (lastEvt != null && lastEvt.isDisconnection()) {
        for (Runnable task:tasks)
          task.run();
      }
    });
  }

  @Override
  public void handleConnectionEvent(ConnectionEvent evt) {
    queue.testInvokeLater(() -> {
      // Locked so onceConnected cannot create its promise between this check and the resolve.
      synchronized (this) {
        lastEvt = evt;
        if (evt.isConnection()) {
          // A promise created while already connected is resolved at creation, hence the pending
          // check.
          if (connectedPromise != null && connectedPromise.isPending())
            connectedPromise.resolve(con);
          onCnxConnected.forEach(this::runIsolated);
        }
        else if (evt.isFailure())
          onCnxFailed.forEach(this::runIsolated);
        else if (evt.isDisconnection())
          onCnxDisconnected.forEach(this::runIsolated);
      }
    });
  }

  /** Each task is isolated so one failure does not skip the rest. */
  private void runIsolated(Runnable task) {
    try {
      task.run();
    }
    catch (Exception e) {
      log.error(e);
    }
  }
  
  public ConnectionEvent getLastEvent() {
    return lastEvt;
  }

}
