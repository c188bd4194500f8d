package com.dorsavia.fmk2.util.monitor.extractor;

import com.dorsavia.fmk2.util.monitor.Extractor;
import com.dorsavia.fmk2.util.monitor.IndicatorCache;
import com.dorsavia.logging.LogStatsMBean;
import com.dorsavia.logging.Logging;

import java.lang.reflect.Field;

import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Extractor of log statistics
 * 
 * com.dorsavia:type=LogStats
 * 	errors
 * 	warns
 * 	stackTraces
 * 
 *
 */
public class LogStatsExtractor implements Extractor {

	public static final String BEAN_NAME = "com.dorsavia:type=LogStats";
	private final LogStatsMBean bean;

	/**
	 * Build a remote extractor. Use JMX protocol
	 * 
	 * @param mbsConnection Connection to a remote JVM
	 * @throws Exception
	 */
	public LogStatsExtractor(MBeanServerConnection mbsConnection) throws Exception {
		// Builds a proxy to the MBean registered under BEAN_NAME. The false argument means the
		// proxy does not expose notification emitter methods.
		bean = JMX.newMBeanProxy(mbsConnection, new ObjectName(BEAN_NAME), LogStatsMBean.class, false);
	}

	/**
	 * Build a local extractor.
	 */
	public LogStatsExtractor() {
		try {
			// The private static stats field of Logging is read by reflection, hence get(null).
			// Any failure is rethrown, so no extractor is built without a bean.
			Field fld = Logging.class.getDeclaredField("stats");
			fld.setAccessible(true);
			bean = (LogStatsMBean)fld.get(null);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void extract(IndicatorCache cache) {
		// Counters are compared exactly, so every new error, warning or stack trace is published.
		cache.updateInt("log.errors", bean.getErrorCount());
		cache.updateInt("log.warns", bean.getWarnCount());
		cache.updateInt("log.stacks", bean.getStackTraceCount());
	}

}
