/*
 * Closes a socket if a connection is still not connected after a delay. The constructor schedules
 * a one-shot task on a timer, which is the shared static timer unless one is given, and registers
 * as a connection listener. Any connection event cancels both the task and the listener
 * registration.
 */
package com.dorsavia.ibus.clt.tcp;

import com.dorsavia.ibus.util.TimerUtil;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.net.Close;
import com.dorsavia.net.Connectable;
import com.dorsavia.net.ConnectionEvent;
import com.dorsavia.net.ConnectionListener;
import com.dorsavia.timer.ll.LLTimer;
import com.dorsavia.timer.ll.Task;

import java.io.Closeable;

public class TimeoutDetector implements ConnectionListener {
	private static final Log log = Logging.get(TimeoutDetector.class);

	private final Task task;
	private final Connectable con;

	public TimeoutDetector(final Connectable con, final Closeable socket, final long delay) {
		this(con, socket, delay, TimerUtil.getStaticTimer());
	}

	public TimeoutDetector(final Connectable con, final Closeable socket, final long delay, LLTimer timer) {
		this.con = con;
		this.task = timer.scheduleIn(new Runnable() {
			public void run() {
				// Connection state is checked when the task fires, so a connection that became
				// connected without raising an event is left open.
				if(!con.isConnected()) {
					log.warn("Closing socket because %s not connected after %dms", con, delay);
					Close.close(socket);
				}
			}
		}, delay);
		con.addConnectionListener(this);
	}

	public void handleConnectionEvent(ConnectionEvent e) {
		cancel();
	}

	public void cancel() {
		con.removeConnectionListener(this);
		task.cancel();
	}
}
