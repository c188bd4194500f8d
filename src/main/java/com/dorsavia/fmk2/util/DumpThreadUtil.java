/*
 * Formats a ThreadMXBean dump of all threads as text. Each thread gets a header with its name, id,
 * state, awaited lock and lock owner, then its frames with the monitors locked at each one, then
 * the ownable synchronizers it holds, followed by a blank line.
 */
package com.dorsavia.fmk2.util;

import java.lang.management.LockInfo;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/** Writes the stacks of all live threads, with their locks. */
public class DumpThreadUtil {
	private final ThreadMXBean mx;

	public DumpThreadUtil(ThreadMXBean mx) {
		this.mx = mx;
	}

	public void logStacks(StringBuilder sb) {
		// Lock details are requested only where the bean supports them, because dumpAllThreads
		// throws UnsupportedOperationException when asked for unsupported ones.
		boolean mon = mx.isObjectMonitorUsageSupported(), sync = mx.isSynchronizerUsageSupported();
		for (ThreadInfo ti : mx.dumpAllThreads(mon, sync)) {
			sb.append('"').append(ti.getThreadName()).append("\" id=").append(ti.getThreadId())
				.append(' ').append(ti.getThreadState());
			if (ti.getLockName() != null)
				sb.append(" on ").append(ti.getLockName());
			if (ti.getLockOwnerName() != null)
				sb.append(" owned by \"").append(ti.getLockOwnerName()).append("\" id=").append(ti.getLockOwnerId());
			sb.append('\n');
			StackTraceElement[] st = ti.getStackTrace();
			for (int i = 0; i < st.length; i++) {
				sb.append("\tat ").append(st[i]).append('\n');
				// A monitor's locked stack depth indexes the same frame array, with 0 the top
				// frame, so each monitor is printed under the frame that locked it.
				for (MonitorInfo mi : ti.getLockedMonitors())
					if (mi.getLockedStackDepth() == i)
						sb.append("\t- locked ").append(mi).append('\n');
			}
			for (LockInfo li : ti.getLockedSynchronizers())
				sb.append("\t- locked ").append(li).append('\n');
			sb.append('\n');
		}
	}
}
