/*
 * Registers itself as a listener on the connection and runs the callbacks registered for
 * connected, failed or disconnected events, and also offers a connected promise. Registration and
 * dispatch are synchronized on the adapter, so callbacks run while its lock is held. The last
 * event is kept, so a callback registered late runs at once if that event is already of its kind.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.net.Connectable;
import com.dorsavia.net.ConnectionEvent;
import com.dorsavia.net.ConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs the registered callbacks directly on the thread delivering the connection events */
public class SyncConnectionAdapter implements ConnectionListener {
	private final Connectable con;
	
	private final List<Runnable> onCnxConnected = new ArrayList<>();
	private final List<Runnable> onCnxFailed = new ArrayList<>();
	private final List<Runnable> onCnxDisconnected = new ArrayList<>();
	
	private ConnectionEvent lastEvt;
	
	private PromiseImpl<Connectable> connectedPromise = null;
	
	public SyncConnectionAdapter(Connectable con) {
		this.con = con;
		
		con.addConnectionListener(this);
	}
	
	/** The promise can be used as an alternative to callbacks. */
	public synchronized Promise<Connectable> onceConnected() {
		// The promise is created once and never replaced; it resolves here if the connection is
		// already up, otherwise on the next connection event.
		if (connectedPromise == null) {
			connectedPromise = new PromiseImpl<>();
			
			if (con.isConnected()) {
				connectedPromise.resolve(con);
			}
		}
		
		return connectedPromise;
	}
	
	public synchronized void onCnxConnected(Runnable ... tasks) {
		// Tasks stay registered and run on every later matching event; when replaying the last
		// event, only the tasks passed in this call run, in argument order.
		Collections.addAll(onCnxConnected, tasks);
		
		if (lastEvt != null && lastEvt.isConnection()) {
			for (Runnable task : tasks) task.run();
		}
	}
	
	public synchronized void onCnxFailed(Runnable ... tasks) {
		Collections.addAll(onCnxFailed, tasks);
		
		if (lastEvt != null && lastEvt.isFailure()) {
			for (Runnable task : tasks) task.run();
		}
	}
	
	public synchronized void onCnxDisconnected(Runnable ... tasks) {
		Collections.addAll(onCnxDisconnected, tasks);
		
		if (lastEvt != null && lastEvt.isDisconnection()) {
			for (Runnable task : tasks) task.run();
		}
	}
	
	@Override
	public void handleConnectionEvent(ConnectionEvent evt) {
		synchronized (this) {
			lastEvt = evt;
			
			if (evt.isConnection()) {
				// The pending check stops a promise already resolved in onceConnected from being
				// resolved a second time.
				if (connectedPromise != null && connectedPromise.isPending()) {
					connectedPromise.resolve(con);
				}
				
				onCnxConnected.forEach(r -> r.run());
			} else if (evt.isFailure()) {
				onCnxFailed.forEach(r -> r.run());
			} else if (evt.isDisconnection()) {
				onCnxDisconnected.forEach(r -> r.run());
			}
		}
	}
	
	public ConnectionEvent getLastEvent() {
		return lastEvt;
	}
}
