/*
 * Bridges the push monitoring service to the web socket event bus for a single event type. init
 * must run first: it looks up the topic, obtains the service with a wait of 5000, then subscribes
 * this listener so that each event reaches onNext. Until svc is set, both snapshot methods return
 * without sending anything.
 */
package com.dorsavia.psrv.mon;

import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.psrv.ProcessServer;
import com.dorsavia.psrv.ws.SinglePublisher;
import com.dorsavia.psrv.ws.Topic;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.mon.MonitoringEvent;
import com.dorsavia.soa.mon.MonitoringListener;
import com.dorsavia.soa.mon.PushMonitoringService;
import org.java_websocket.WebSocket;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

/**
 * Relays the "clientProcess" monitoring events (client GUIs and their state) to the web socket topic "clientProcess".
 */
public class ProcessMonitor implements MonitoringListener {
	private static final String TYPE = "clientProcess";
	private final ProcessServer srv;
	private PushMonitoringService svc;
	private Topic topic;

	public ProcessMonitor(ProcessServer srv) {
		this.srv = srv;
	}

	public void init(SOAContext ctx) throws Exception {
		topic = srv.getEventServer().bus.getTopic(TYPE);
		svc = ctx.queryService(PushMonitoringService.class).get(5000);
		svc.subscribeAll(TYPE, this);
	}

	@Override
	public void onNext(MonitoringEvent event) {
		topic.publishUpdate(event);
	}

	public void sendSnapshot(WebSocket ws) {
		if (svc == null) return;
		SinglePublisher pub = new SinglePublisher(ws);
		// The temporary subscription feeds only this socket and is cancelled once subscribing
		// completes, so the socket receives only what is delivered before that cancel.
		svc.subscribeAll(TYPE, e -> pub.publishUpdate(TYPE, e)).then(Subscription::cancel);
	}

	/**
	 * Hands the data of each client process, with its "id", to out, then counts the latch down.
	 */
	public void sendResourceSnapshot(Consumer<Map<String, Object>> out, CountDownLatch latch) throws Exception {
		try {
			if (svc == null) return;
			// Waits up to 5000 for the subscription to complete, then cancels it.
			svc.subscribeAll(TYPE, e -> {
				// Destroy events and events without data are skipped; the data map is copied, so
				// adding id leaves the event itself unchanged.
				if (e.getType() != MonitoringEvent.Type.DESTROY && e.getData() != null) {
					Map<String, Object> m = new HashMap<>(e.getData());
					m.put("id", e.getId());
					out.accept(m);
				}
			}).get(5000).cancel();
		} finally {
			// Counted down in finally, also on the early return and on failure, so this call never
			// leaves a waiter blocked.
			latch.countDown();
		}
	}
}
