/*
 * Callback a MonitoredInstancesManager notifies when an instance joins or leaves a category.
 */
package com.dorsavia.jmx;

import java.util.EventListener;

public interface InstanceMonitoringListener extends EventListener {

	void handleNewMonitoredInstance(String category, Object instance);

	void handleRemovedMonitoredInstance(String category, Object instance);

}
