/*
 * Keeps, for each AppContext, weak references to the managers created in it, grouped by manager
 * name; registerMIM adds a reference whether or not the name is already present. Weak references
 * let unused managers be collected, and getMIMs skips those already cleared.
 */
package com.dorsavia.jmx;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ListMap;
import com.dorsavia.util.appctx.AppContext;
import com.dorsavia.util.appctx.AppContextUtils;

import java.lang.ref.WeakReference;
import java.util.Objects;
import java.util.stream.Stream;

public final class MonitoringService {

	private static final Log log = Logging.get(MonitoringService.class);

	private final ListMap<String, WeakReference<MonitoredInstancesManager>> objects = new ListMap<>();

	static MonitoringService get() {
		return get(AppContextUtils.getCurrentContext(true));
	}

	public static MonitoringService get(AppContext ctx) {
		return ctx.getOrCreate(MonitoringService.class, MonitoringService::new);
	}

	private MonitoringService() {

	}

	synchronized void registerMIM(MonitoredInstancesManager mim) {
		String name = mim.getName();
		if (objects.containsKey(name)) {
			log.info("Register new MonitoredInstancesManager %s for name %s", mim, name);
			objects.add(name, new WeakReference<>(mim));
		} else {
			log.info("Register MonitoredInstancesManager %s for name %s", mim, name);
			objects.add(name, new WeakReference<>(mim));
		}
	}

	public synchronized Stream<MonitoredInstancesManager> getMIMs() {
		// The stream is lazy: references are resolved when the caller consumes it, after this lock
		// is released, so managers collected in the meantime are filtered out at that point.
		return objects.getAllInOne().stream().map(r -> r.get()).filter(Objects::nonNull);
	}

}
