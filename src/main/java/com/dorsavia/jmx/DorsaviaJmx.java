package com.dorsavia.jmx;

import com.dorsavia.util.Disposeable;

/**
 * Monitoring backend held by DorsaviaJmxManager once initialization succeeds.
 */
public interface DorsaviaJmx extends Disposeable {

	boolean isMonitoringEnabled(AttributeGroup grp);

	void registerMim(AttributeGroup group, MonitoredInstancesManager mim, String... objNameProperties);


}
