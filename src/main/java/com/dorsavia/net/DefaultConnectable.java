package com.dorsavia.net;

import com.dorsavia.Warning;
import com.dorsavia.event.EventQueue;
import com.dorsavia.jmx.ManagedAttribute;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.Dispose;
import com.dorsavia.util.Disposeable;
import com.dorsavia.util.DisposedException;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.HasProperties;

import java.io.EOFException;
import java.net.SocketException;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Default implementation of the {@link Connectable} interface, that supports
 * re-ordering of event listeners and asynchronous event dispatch.
 */
public class DefaultConnectable extends AbstractConnectable implements
        Connectable, Connectable2, Disposeable, HasProperties {
    /**
     * Class-wide logger, used by every instance until setConnectableName gives it its own.
     */
    private static final Log slog = Logging.get(DefaultConnectable.class);
    /**
     * Replaced by setConnectableName with a "CONNECTION" logger keyed by the name.
     */
    private Log log = slog;

    private volatile boolean connected;
    private volatile boolean connecting;
    private boolean disconnecting;
    private volatile boolean failing;
    private boolean dispatching;
    private boolean delayShutdown; // true when connected, but not all the handlers
                                   // were executed on connection

    // Object used to synchronize states/events.
    private final Object LOCK = new Object();

    // Prevents concurrent connection attempts.
    private final ReentrantLock lock = new ReentrantLock();

    /**
     * Counts every attempt that gets past the connected/connecting check, failed ones included. It
     * is incremented under LOCK but read without it.
     */
    private int connectionAttempts;
    private ConnectableLagDetector lagDetector;
    private EventQueue queue;
    private String name;
    private Throwable lastError;
    private volatile Thread connectingThread;
    private volatile Thread dispatchingThread;
    private boolean disposed;
    private String type;

    private final Properties info;

    /**
     * Create a new {@link DefaultConnectable}.
     */
    public DefaultConnectable() {
        this(new Properties());
    }

    /**
     * Create a new {@link DefaultConnectable}.
     *
     * @param info Connection information.
     */
    public DefaultConnectable(Properties info) {
        // A null argument becomes an empty set, so getProperties and getReconnecter never see
        // null.
        if (info == null) info = new Properties();
        this.info = info;
        // The name is applied only when the key is present. Otherwise getConnectableName falls
        // back to toString().
        if (info.containsKey("name")) {
            setConnectableName(info.getProperty("name"));
        }
    }

    /**
     * Default connection behavior: call {@link #_connect()} ensuring that
     * connection events are dispatched only once the process completed.
     *
     * @see #_connect()
     */
    @Override
    public void connect() throws ConnectionException {
        // Read without any lock, so a dispose() racing with this call may not be seen yet.
        if (disposed) {
            throw new ConnectionException(new DisposedException(), this);
        }
        try {
            // Bounded wait: a second caller gives up after 30s instead of queueing behind a
            // connect that hangs. Interruption while waiting is reported as a ConnectionException.
            if (!lock.tryLock(30, TimeUnit.SECONDS)) {
                throw new ConnectionException("Another connection attempt on "
                        + this + " is in progress. Aborting this attempt"
                        + " (waited 30s for the other attempt to complete).");
            }
        } catch (InterruptedException e) {
            throw new ConnectionException(e, this);
        }
        try {
            // false means another thread already connected or is connecting, so no second connect
            // event is fired.
            boolean fireEvent = _connect();
            // This is performed outside of the synchronized block to allow
            // listeners to disconnect the connection with no dead-lock.
            if (fireEvent) fireConnectionEvent(new ConnectionEvent(this, ConnectionEvent.ESTABLISHED));
        } finally {
            lock.unlock();

            // This is done in a try-finally block, so that we are completely sure that
            // delayShutdown is reset.
            synchronized (LOCK) {
                // Cleared on every exit, including a throwing _connect, so a shutdown() waiting on
                // this flag is never held for its full 2s.
                delayShutdown = false;
                LOCK.notifyAll(); // may unblock shutdown() that is blocked by delayShutdown.
            }
        }
    }

    /**
     * Connects.
     *
     * @return <code>true</code> if the connect event should be fired, <code>false</code> otherwise.
     * @throws ConnectionException If anything goes wrong.
     */
    private boolean _connect() throws ConnectionException {
        // Failures are collected here rather than thrown at once, so both finally blocks run
        // before fail() rethrows.
        ConnectionException error = null;
        try {
            synchronized (LOCK) {
                delayShutdown = false;
                // Set by notifyConnectionFailing. Connecting is refused until shutdown, disconnect
                // or a failed connect clears it.
                if (failing) {
                    throw new IllegalStateException("Connection is failing. "
                            + "Must wait until fully disconnected before connecting.");
                }

                // Make sure we are not connected or connecting. If we are, then
                // return - any required callback will be performed by the thread
                // that is currently connecting. As this is hinted at in the method
                // header, it should be no surprise for the caller.
                if (connected || connecting) return false;

                // Clear previous errors.
                lastError = null;

                // Notify we have started connecting.
                connecting = true;
                // Counted before doConnect, so an attempt that fails is still counted.
                connectionAttempts++;

                // Arm the lag detector timer.
                if (lagDetector != null) {
                    lagDetector.armTimer();
                }

                // Prepare to perform the connect.
                connectingThread = Thread.currentThread();

                // Run the connect code.
                try {
                    // doConnect runs while LOCK is held. disconnect, isConnectedSync and the
                    // locked part of shutdown block until it returns, while shutdown can still
                    // interrupt this thread through connectingThread.
                    doConnect();
                } catch (Throwable t) {
                    error = new ConnectionException(t);
                } finally {
                    // Cleared before LOCK is released, so a later shutdown does not interrupt this
                    // thread once doConnect has returned.
                    connectingThread = null;
                }

                // Notify we are now actually connected, but only if we were...
                if (error == null) {
                    // dispatching stays true until the connect event has gone through
                    // dispatchConnectionEvent. isConnectedSync waits on it.
                    connected = true;
                    dispatching = true;
                }
            }
            // We're *actually* connected now, trigger any callbacks.
            try {
                // postConnect runs outside LOCK, so a concurrent shutdown() is not blocked by it.
                if (error == null) postConnect();
            } catch (Throwable t) {
                if (log.isDebugEnabled()) {
                    log.debug("Error in post-connect callback: " + t, t);
                }
                // A postConnect failure fails the whole connect even though connected is already
                // true. The cleanup below clears it before fail().
                error = new ConnectionException(t, this);
            }
        } finally {
            // Mark ourselves as no longer connecting. No need for completing
            // the connect notification twice (it was completed here in the
            // connect, or the caller).
            synchronized (LOCK) {
                connecting = false;

                // If we never became connected, we should actually clean up
                // here and raise a failure notification. This is normally set
                // by the exception recovery handler, so we should never really
                // hit this, but we handle it just in case as well.
                if (error == null) {
                    // connected can be false without a local error when shutdown() ran during
                    // postConnect. shutdown() then stored its cause in lastError, which is
                    // reported here. Otherwise delayShutdown is set, making shutdown() wait up to
                    // 2s for the connect event.
                    if (!connected) {
                        if (lastError instanceof ConnectionException) {
                            error = (ConnectionException) lastError;
                        } else {
                            error = new ConnectionException(lastError);
                        }
                    } else {
                        // enable delayed shutdown until the connect event
                        // is dispatched.
                        delayShutdown = true;
                    }
                }
            }
            // Kill the lag detector timer.
            if (lagDetector != null) {
                // Disarmed on success and failure alike, after connecting has been cleared.
                lagDetector.disarmTimer();
            }
        }
        if (error != null) {
            // clean up if the connection failed and notify failed connect.
            synchronized (LOCK) {
                // connected must be false before fail(), because fail() returns without cleanup,
                // event or throw while connected is true.
                connected = false;
                failing = false;
                dispatching = false;
                // Wakes isConnectedSync callers waiting on dispatching.
                LOCK.notifyAll();
            }
            fail(error);
            // fail() always throws here, but the compiler does not know that.
            return false;
        }
        // Trigger the firing for Connection Event.
        return true;
    }

    /**
     * Override to provide the actual connecting code. This method is guaranteed
     * not to be executed concurrently with other calls to this method.
     *
     * @throws Exception If anything goes wrong. The default implementation
     * doesn't produce any errors.
     */
    protected void doConnect() throws Exception {
        // Protected method that must be overrided if needed
    }

    /**
     * Override to provide the actual code to execute immediately after
     * connecting. This method is guaranteed not to be executed concurrently
     * with other calls to this method, but might still be executed concurrently
     * with {@link #shutdown()}.
     *
     * @throws Exception When anything goes wrong. The default implementation
     * does not throw anything.
     */
    protected void postConnect() throws Exception {
        // Protected method that must be overrided if needed
    }

    /**
     * Override this method to provide the actual disconnect code. This method
     * is guaranteed not to be executed concurrently with other calls to this
     * method, but might still be executed concurrently with
     * {@link #shutdown()}.
     *
     * @throws Exception If anything goes wrong. The default implementation
     * does not throw anything.
     */
    protected void doDisconnect() throws Exception {
        // Protected method that must be overrided if needed
    }

    @Override
    public void disconnect() throws ConnectionException {
        // doDisconnect runs while LOCK is held, so it is serialized with doConnect and the locked
        // part of shutdown.
        synchronized (LOCK) {
            // Unchecked, unlike the declared ConnectionException.
            if (connecting) {
                // should not allow this.
                throw new IllegalStateException(
                        "disconnect() called while connecting");
            }

            // Ignore if we are not connected yet.
            if (!connected || disconnecting) return;

            // Set and cleared within one LOCK hold. Only re-entrant calls from doDisconnect on
            // this thread see it: a nested disconnect() returns early and assertConnected(true)
            // throws.
            disconnecting = true;
            try {
                doDisconnect();
            } catch (Exception e) {
                // log the error and continue disconnecting.
                log.error("Error while disconnecting", e);
            }

            disconnecting = false;

            connected = false;
            failing = false;
            delayShutdown = false;
            // Marks the disconnected event as pending. dispatchConnectionEvent clears it.
            dispatching = true;
        }
        // clean up
        try {
            // Cleanup runs outside LOCK, and its failures are only logged at debug level.
            doCleanUp();
        } catch (Throwable t) {
            // ignore.
            log.debug("Exception while cleaning up connection", t);
        }

        // Fired outside LOCK, so listeners may call back into this object without deadlocking.
        fireConnectionEvent(new ConnectionEvent(this, ConnectionEvent.CLOSED));
    }

    /**
     * Returns the shutdown message.
     *
     * @param reason A disconnection cause, or <code>null</code> if the
     * disconnection does not have any particular cause.
     * @param error Eventual error that led to the shutdown, or <code>null</code>.
     * Any error is assumed to be a rather abrupt shutdown.
     * @return The disconnection message.
     */
    public String getShutdownMessage(String reason, Throwable error) {
        // Example: reason null and an EOFException without a message gives "Connection lost on
        // <name>: java.io.EOFException". A null error always gives "...: Unknown error".
        String r = reason != null ? reason : "Connection lost on "
                + getConnectableName();
        String e;
        if (error != null) {
            String s = error.getMessage();
            e = (s != null ? s : error.toString());
        } else {
            e = "Unknown error";
        }
        return r + ": " + e;
    }

    /**
     * Stops the current connection, cleans up and notifies the listeners
     * that the connection was lost.
     */
    public void shutdown(String reason, Throwable error) {
        // Read once, because the volatile field can be cleared concurrently by _connect.
        Thread connectingThreadLocal = connectingThread;
        // Called from inside doConnect. _connect catches this exception as a doConnect failure.
        if (connectingThreadLocal == Thread.currentThread()) {
            // still in connecting thread. Something probably went wrong with the
            // server-side. Throw an exception to help in debugging.
            throw new RuntimeException("Connection shut down while connecting: "
                    + (reason != null ? reason : String.valueOf(error)), error);
        }
        // The other thread holds LOCK inside doConnect. The interrupt is meant to end it early,
        // since the block below cannot enter until doConnect returns.
        if (connectingThreadLocal != null) {
            // Interrupt the connect thread if necessary.
            connectingThreadLocal.interrupt();
        }

        boolean fireLostEvent = true;
        synchronized (LOCK) {
            // delayShutdown is true from the end of _connect until connect() has handed off the
            // connect event. Waiting here gives listeners up to 2000 ms to see "connected" before
            // "lost".
            if (delayShutdown) {
                // The previous connect event has just been fired, wait here until
                // all the listeners are executed, or until a complete timeout.
                try {
                    log.debug("Connection was just established, wait until"
                            + " event dispatch is done before shutting down (2s)");

                    // Wait at most 2s, or as long as the connection is still
                    // established, or as soon as any other condition occurs.
                    long now = System.currentTimeMillis();
                    long stopAt = now + 2000;
                    for (; delayShutdown && stopAt > now; now = System
                            .currentTimeMillis()) {
                        // At least 1 ms, because wait(0) would wait with no timeout.
                        LOCK.wait(Math.max(1, stopAt - now));
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and carries on with the shutdown without waiting
                    // any longer.
                    Thread.currentThread().interrupt();
                }
            }

            // Not connected: no cleanup, no logging and no lost event.
            if (!connected) {
                // We were not connected, nothing really to do here - other than
                // return.
                return;
            } else if (connecting && !delayShutdown) {
                // We're currently connecting.
                // Update the last error, then interrupt the thread and return.
                // The thread will re-throw the exception with an appropriate type.
                log.warn("Connection shut down while connecting, error will be reported on connection thread");
                // Read by _connect's finally block once it sees connected == false, and thrown
                // from the connecting thread.
                lastError = error != null ? error : new ConnectionException(reason);
                connected = false; // to allow next connect() to not be blocked.
                return;
            } else {
                // dispatching stays true until the lost event has been dispatched.
                failing = false;
                connected = false;
                dispatching = true;
            }
        }
        String msg = getShutdownMessage(reason, error);
        // normal socket error (for times when we are already waiting on a read)
        // do _not_throw
        if (isNormalError(error)) {
            // Routine socket-level endings are logged at info level, anything else as an error
            // with full detail.
            ConnectableUtils.info(this, msg);
        } else {
            // Use verbose logging.
            ConnectableUtils.error(this, msg, error, true);
        }

        // clean up
        try {
            doCleanUp();
        } catch (Exception e) {
            // ignore.
            log.debug("Exception while cleaning up connection", e);
        }

        // notify listeners
        if (fireLostEvent) {
            if (error != null) {
                // The lost event (type 3) always carries a cause. Without an error, one is built
                // from the reason.
                fireConnectionEvent(new ConnectionEvent(this, ConnectionEvent.LOST, error));
            } else {
                fireConnectionEvent(new ConnectionEvent(this, ConnectionEvent.LOST,
                        new ConnectionException(reason)));
            }
        }
    }

    /**
     * @return The connection name (see {@link #getProperties()} and
     * {@link #setConnectableName(String)}).
     */
    @Override
    public String getConnectableName() {
        // Falls back to toString() when no name was set.
        return name != null ? name : toString();
    }

    /**
     * @param name The connection name.
     * @see #getConnectableName()
     */
    public void setConnectableName(String name) {
        this.name = name;
        log = Logging.get("CONNECTION", name);
    }

    /**
     * Returns <code>true</code> if the original cause is of type
     * <code>EOFException</code>, <code>SocketException</code> or
     * <code>DisposedException</code>.
     */
    private boolean isNormalError(Throwable t) {
        // Only the root cause is tested, so a wrapper around a SocketException still counts as
        // normal.
        t = ExceptionUtils.getOriginalCause(t);
        return (t instanceof EOFException) || (t instanceof SocketException)
                || (t instanceof DisposedException);
    }

    /**
     * Shutdown.
     *
     * @param error The shutdown reason.
     */
    public void shutdown(Throwable error) {
        shutdown(null, error);
    }

    /**
     * Shutdown.
     *
     * @param reason The shutdown reason.
     */
    public void shutdown(String reason) {
        shutdown(reason, null);
    }
    
    /**
     * Shutdown.
     */
    public void shutdown() {
        // The default reason replaces the "Connection lost on <name>" text of getShutdownMessage.
        shutdown("Connection lost",null);
    }

    /**
     * Records the failure and, unless connected, cleans up, notifies the
     * listeners and rethrows the given exception.
     *
     * @param ex The connection failure.
     * @throws ConnectionException The given exception, when not connected.
     */
    public void fail(ConnectionException ex) throws ConnectionException {
        // Recorded even when connected. The stored value is the cause, which may be null.
        lastError = ex.getCause();
        // While connected, a failure is only recorded: no cleanup, no event and no throw.
        if (connected) return;

        // clean up
        try {
            doCleanUp();
        } catch (Throwable t) {
            // ignore.
            log.debug("Exception while cleaning up connection", t);
        }

        try {
            // Failure event (type 4). A listener error is logged so the original exception is
            // still thrown below.
            fireConnectionEvent(new ConnectionEvent(this, ConnectionEvent.REFUSED, ex));
        } catch (Throwable t) {
            log.warn(t, "Error while notifying connection failure %s on %s", ex, this);
        }
        ex.setConnectable(this);
        throw ex;
    }

    /**
     * @return The cause of the last connection failure, or <code>null</code>.
     */
    public Throwable getLastError() {
        return lastError;
    }

    /**
     * Override to perform any particular cleanup, like closing connection to
     * the server or all resources that were allocated during the life of this
     * object.
     *
     * @throws Exception When anything goes wrong. The default
     * implementation doesn't do anything.
     */
    protected void doCleanUp() throws Exception {
        // Protected method that must be overrided if needed
    }

    /**
     * Registers a listener in the first position.
     *
     * @param listener The listener to register.
     */
    public void addConnectionListenerFirst(ConnectionListener listener) {
        // Placed ahead of the listeners already registered.
        listenerList.addFirst(listener);
    }

    /**
     * Becomes true as soon as doConnect succeeds, before postConnect and before listeners receive
     * the connect event.
     */
    @Override
    @ManagedAttribute(description = "Connected/disconnected indicator")
    public boolean isConnected() {
        // NOTE: using this method only might cause some problems, please use
        // isConnectedSync instead.
        return connected;
    }

    /**
     * Asserts the connection status synchronously. If the connection is
     * established but the connect event is still being dispatched, then the
     * caller is blocked until either the dispatch completes, or a 30s
     * timeout is reached.
     * <p>
     * This method must be called before using this connectable to
     * act on currently known properties of the connectable. Failure to do so
     * might lead to undefined behavior as the connection might be just about
     * to be established.
     *
     * @return If the connection is actually established.
     * @throws InterruptedException If the caller thread is interrupted.
     */
    public boolean isConnectedSync() throws InterruptedException {
        // Only one wait of at most 30s. The result is whatever connected holds afterwards, even if
        // dispatch has not finished.
        synchronized (LOCK) {
            if (!connected) {
                // We are not connected of course.
                return false;
            }

            // We have received the connect event (connected=true), but the
            // session is not operational yet.
            if (dispatching || connecting) {
                // These threads are the ones that must clear dispatching or connecting. Waiting on
                // them here would never end before the timeout.
                Thread current = Thread.currentThread();
                if (current == connectingThread || current == dispatchingThread
                        || (queue != null && queue.isDispatchThread())) {
                    // This would result in a dead-lock.
                    log.warn(new Warning(),
                            "Cannot wait until %s connection and dispatch, would cause a deadlock.",
                            getConnectableInfo());
                    // Answers without waiting, so the connection may not be fully operational yet.
                    return connected;
                }
                // Wait for 30s before timeouting.
                LOCK.wait(TimeUnit.SECONDS.toMillis(30));
            }
            return connected;
        }
    }

    /**
     * Throws an exception if the connection is not established or if it is
     * being disconnected.
     *
     * @see #assertConnected(boolean)
     */
    public final void assertConnected() {
        assertConnected(true);
    }

    /**
     * Throws an exception if the connection is not established.
     *
     * @param strict If <code>true</code>, then will also throw an exception
     * if a disconnect is in progress.
     */
    public final void assertConnected(boolean strict) {
        // strict also rejects calls made while doDisconnect is running.
        if (!connected || (strict && disconnecting)) {
            throw new IllegalStateException("Not connected.");
        }
    }

    /**
     * Mark the current connectable as connected/disconnected. This should be
     * used when the implementor wants to choose alternative methods for the
     * connection and disconnection methods (namely {@link #connect()} and
     * {@link #disconnect()}).
     *
     * @param connected Connected indicator.
     */
    public void setConnected(boolean connected) {
        synchronized (LOCK) {
            // No events are fired. dispatching is cleared so isConnectedSync does not wait for a
            // dispatch that never comes.
            this.connected = connected;
            this.dispatching = false;
        }
    }

    /**
     * Asynchronously fires a connection event of the provided type. The
     * dispatch is performed using the {@link EventQueue} as optionally
     * set using {@link #setEventQueue(EventQueue)}. When a queue is set and
     * the current thread is not its dispatch thread, the current thread does
     * not have to wait until all the listeners are called, and can continue
     * its processing.
     * <p>
     * This method should be called from overrided {@link #doConnect()} and
     * {@link #postConnect()} or {@link #doDisconnect()} methods if alternative
     * connection and disconnection methods are used instead of the default.
     *
     * @param event The event to dispatch.
     */
    public void fireConnectionEvent(final ConnectionEvent event) {
        // On the queue's own dispatch thread, or with no queue, listeners run synchronously in the
        // caller.
        if (queue != null && !queue.isDispatchThread()) {
            queue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dispatchConnectionEvent(event);
                }
            });
        } else {
            // fire directly.
            dispatchConnectionEvent(event);
        }
    }

    @Override
    protected void dispatchConnectionEvent(ConnectionEvent event) {
        try {
            // Recorded so that isConnectedSync called from a listener returns instead of
            // deadlocking.
            dispatchingThread = Thread.currentThread();
            super.dispatchConnectionEvent(event);
        } finally {
            synchronized (LOCK) {
                // Cleared even when a listener throws, so waiters are always released.
                dispatching = false;
                dispatchingThread = null;
                LOCK.notifyAll(); // blocked shutdown or connect.
            }
        }
    }

    public int getConnectionAttempts() {
        return connectionAttempts;
    }

    /**
     * Installs a lag detector. The following parameters are supported:<ul>
     *      <li>{@link ConnectableLagDetector#DELAY}: When set to a value other than 0, will use this duration
     *          to wait before notifying that the connection is laggy. If the value is set to 0
     *          or is not initialized, then no lag detection will be performed. When specified,
     *          must be formatted as a duration.
     *      <li>{@link ConnectableLagDetector#ALL_STACKS}: When set to <code>true</code>, a full
     *          stack trace will be performed to determine the lag cause. When set to <code>false</code>,
     *          only the waiting thread's stack trace will be used.
     * </ul>
     */
    public void configureConnectionLagDetection(Properties info) {
        // A delay of 0 or less removes any installed detector.
        long delay = ConnectableLagDetector.DELAY.getDuration(info);
        boolean allStacks = ConnectableLagDetector.ALL_STACKS.getBoolean(info);
        synchronized (LOCK) {
            if (delay > 0) {
                lagDetector = new ConnectableLagDetector(this, delay, allStacks);
            } else {
                lagDetector = null;
            }
        }
    }

    /**
     * @param queue An event queue that will be used by this client to invoke
     * listeners asynchronously on connection and disconnection.
     */
    public void setEventQueue(EventQueue queue) {
        this.queue = queue;
    }

    /**
     * @return If this object is already trying to connect.
     */
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Change the <i>failing</i> flag to <code>true</code> if connected. This
     * flag can be read to determine if the connection is in the process of
     * disconnecting after a failure.
     */
    public void notifyConnectionFailing() {
        // Only while connected, and unsynchronized. Once set, _connect refuses to run until the
        // flag is cleared.
        if (connected) {
            failing = true;
        }
    }

    /**
     * @return If this object is trying to reconnect or recover from an error.
     */
    public boolean isFailing() {
        return failing;
    }

    @Override
    public void dispose() throws Exception {
        // The check and the set are not atomic and are not under LOCK.
        if (disposed) return;

        disposed = true;

        // Stop any pending re-connection attempts and shutdown the connection.
        Dispose.dispose(Reconnecter.get(this));
        // DisposedException counts as a normal error in shutdown, so it is logged at info level.
        shutdown(new DisposedException());
    }

    /**
     * Logs the given connection error.
     */
    public void logConnectionError(Throwable cause) {
        log.error(cause);
    }

    /**
     * @return A descriptive string that incorporates the connectable name
     * and type.
     */
    @Override
    public String getConnectableInfo() {
        // Uses the raw fields, so unset values print as "null", unlike getConnectableName.
        return name + " (" + type + ")";
    }

    /**
     * @param type The connectable type.
     */
    public void setConnectableType(String type) {
        this.type = type;
    }

    /**
     * @return The log of this connectable.
     */
    @Override
    public Log getLog() {
        return log;
    }

    /**
     * @return The connection properties of this connectable.
     */
    @Override
    public Properties getProperties() {
        return info;
    }

    /**
     * @return The reconnecter stored in the connection properties.
     */
    @Override
    public Reconnecter getReconnecter() {
        // Fails with a ClassCastException if "_reconnecter" holds any other type. Returns null
        // when the key is absent.
        return (Reconnecter) info.get("_reconnecter");
    }

    /**
     * @return Return if this connection is in the process of disconnecting.
     */
    public boolean isDisconnecting() {
        return disconnecting;
    }
}
