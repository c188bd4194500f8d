/*
 * Client side of the push monitoring service over IBUS. It keeps one PMSDispatcher per subscribed
 * resource and one PMSClientPublisher per published resource; each is created on first request and
 * reused afterwards. connect() must run first, because it builds the PMSCnxData that dispatchers
 * and publishers take their request ids from, and it then signals the service as ready. Each
 * subscribe call goes through the shared dispatcher, and that dispatcher's promise gates when the
 * listener is attached.
 */
package com.dorsavia.soa.mon.impl.ibus.clt;

import com.dorsavia.fmk2.util.Promise;
import com.dorsavia.fmk2.util.Subscription;
import com.dorsavia.soa.SOAContext;
import com.dorsavia.soa.impl.AbstractService;
import com.dorsavia.soa.impl.proto.ibus.AbstractIbusServiceFactory;
import com.dorsavia.soa.impl.proto.ibus.IbusClientService;
import com.dorsavia.soa.mon.MonitoringListener;
import com.dorsavia.soa.mon.Publisher;
import com.dorsavia.soa.mon.PushMonitoringService;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** IBUS client implementation of the monitoring service @see PushMonitoringService */
public class PMSClient extends AbstractService<PushMonitoringService> implements IbusClientService<PushMonitoringService>, PushMonitoringService {
	private PMSCnxData cnxData;
	/**
	 * Package-private because PMSDispatcher.onNext locks on this map; keys are built as in
	 * getDispatcher.
	 */
	final ConcurrentHashMap<String, PMSDispatcher> dispatchers = new ConcurrentHashMap<>();
	private final ConcurrentHashMap<String, PMSClientPublisher> publishers = new ConcurrentHashMap<>();

	public PMSClient(SOAContext ctx, String serviceName) {
		super(ctx, PushMonitoringService.class, serviceName);
	}

	@Override
	public void connect(AbstractIbusServiceFactory factory) {
		cnxData = new PMSCnxData(factory);
		fireReady();
	}

	@Override
	public PMSCnxData getConnection() {
		return cnxData;
	}

	@Override
	public Promise<Publisher> getPublisher(String resourceType, String resourceKey) {
		return getPub(resourceType, resourceKey).getPromise();
	}
	
	private PMSDispatcher getDispatcher(String type, String key) {
		Objects.requireNonNull(type);
		// Example: ("cpu", "h1") gives id "cpu/h1" and ("cpu", null) gives "cpu", so a
		// subscription with no key gets its own dispatcher.
		String id = key != null ? type + "/" + key : type;
		return dispatchers.computeIfAbsent(id, k -> new PMSDispatcher(this, type, key));
	}

	@Override
	public Promise<Subscription> subscribe(String resourceType, String resourceKey, MonitoringListener lis) {
		// The listener is attached only once the dispatcher's own promise completes; the lock holds back
		// the dispatcher's first events (PMSDispatcher.onNext) until then() is registered.
		synchronized (dispatchers) {
			return getDispatcher(resourceType, resourceKey).getPromise().then(s -> ((PMSDispatcher) s).subscribe(lis));
		}
	}

	protected PMSClientPublisher getPub(String type, String key) {
		// Unlike dispatchers, publishers need a key; a null key throws NullPointerException before
		// anything is created.
		return publishers.computeIfAbsent(type + "/" + Objects.requireNonNull(key), k -> new PMSClientPublisher(this, type, key));
	}
}
