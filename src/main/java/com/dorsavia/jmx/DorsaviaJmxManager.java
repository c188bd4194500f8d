/*
 * Static, synchronized gateway to a single DorsaviaJmx backend. initialize must run first: it
 * tries once to obtain the backend and marks the manager initialized whether or not that worked.
 * Later calls forward to the backend, or return false or do nothing when there is no backend.
 */
package com.dorsavia.jmx;

import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.ReflectUtils;

import java.util.Properties;

public class DorsaviaJmxManager {

	private static final Log log = Logging.get(DorsaviaJmxManager.class);

	private static boolean initialized = false;

	private static DorsaviaJmx ijmx;

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	public static synchronized void initialize(Properties info) {
		if (initialized) {
			log.info("Already initialized");
		} else {
			try {
				if (info == null)
					info = new Properties();
				// invoked reflectively so that a missing implementation class is tolerated
				ijmx = (DorsaviaJmx) ReflectUtils.invokeStatic("com.dorsavia.jmx.DorsaviaJmxInit", "start", info);
			} catch (Throwable ex) {
				// A ClassNotFoundException at the root means no implementation is present, and
				// that is accepted silently; other failures are logged as warnings.
				if (!(ExceptionUtils.getOriginalCause(ex) instanceof ClassNotFoundException)) {
					log.warn("Error while trying to initialize monitoring :" + ex.getMessage());
				}
			} finally {
				// Set even on failure, so a second initialize call never retries.
				initialized = true;
			}
		}
	}

	/**
	 * Forwarding methods called before initialize get an IllegalStateException.
	 */
	private static void checkInitialized() {
		if (!initialized) {
			throw new IllegalStateException("Monitoring not initialized");
		}
	}

	public static synchronized boolean isMonitoringEnabled(AttributeGroup grp) {
		checkInitialized();
		if (ijmx != null) {
			return ijmx.isMonitoringEnabled(grp);
		} else {
			return false;
		}
	}

	public static synchronized void registerMim(AttributeGroup group, MonitoredInstancesManager mim,
			String... objNameProperties) {
		checkInitialized();
		if (ijmx != null) {
			ijmx.registerMim(group, mim, objNameProperties);
		}
	}

}
