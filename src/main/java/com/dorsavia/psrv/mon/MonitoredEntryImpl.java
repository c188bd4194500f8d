/*
 * Monitoring rule held as four strings and interpreted on demand. The compared value is parsed
 * according to the indicator, the expected result goes through ExtStatus.from, and the item is
 * split on dots into package id and process name. isValidEntry runs these parsers and turns any
 * RuntimeException into false. Equality and hashing ignore the item's case and leave out the
 * result.
 */
package com.dorsavia.psrv.mon;

import com.dorsavia.psrv.mon.ExtendedStatus.ExtStatus;
import com.dorsavia.util.TimeHelper;

import java.util.Objects;

/**
 * Entries are equal when they compare the same indicator of the same item to the same value, so an env entry
 * replaces the default rule for that value.
 */
public class MonitoredEntryImpl implements MonitoredEntry {
	private final String item;
	private final String targetIndicator;
	private final String value;
	private final String result;

	public MonitoredEntryImpl(String item, String targetIndicator, String value, String result) {
		this.item = item;
		this.targetIndicator = targetIndicator;
		this.value = value;
		this.result = result;
	}

	@Override
	public String getItem() {
		return item;
	}

	@Override
	public String getTargetIndicator() {
		return targetIndicator;
	}

	/**
	 * percentMaxHeap gives a Double, uptime a duration in milliseconds ("23h"), any other indicator the text.
	 */
	@Override
	public Object getComparedValue() {
		if (value == null) return null;
		// Double.valueOf throws NumberFormatException on non-numeric text, and isValidEntry relies
		// on such throws.
		if (MonitorIndicatorTypes.PERCENT_MAX_HEAP.equals(targetIndicator)) return Double.valueOf(value);
		if (MonitorIndicatorTypes.UPTIME.equals(targetIndicator)) return TimeHelper.MILLISECONDS.parse(value);
		return value;
	}

	@Override
	public ExtStatus getExpectedResult() {
		return ExtStatus.from(result);
	}

	private String[] parts() {
		// Splits on literal dots, e.g. "pkg.proc.x" gives ["pkg", "proc", "x"].
		return item.split("\\.");
	}

	@Override
	public String getPackageId() {
		String[] p = parts();
		// A first segment equal to the all-processes keyword, compared ignoring case, yields no
		// package id.
		return MonitorKeywords.ALL_PROCESSES.equalsIgnoreCase(p[0]) ? null : p[0];
	}

	@Override
	public String getProcessName() {
		String[] p = parts();
		// There is no process name when there is no package, no second segment, or the second
		// segment equals the connections keyword (compared with case); e.g. "pkg.proc" gives
		// "proc".
		return getPackageId() == null || p.length < 2 || MonitorKeywords.PROCESS_SUB_CONNECTIONS.equals(p[1]) ? null : p[1];
	}

	@Override
	public boolean isValidEntry() {
		try {
			// Item and result are required; getExpectedResult then runs so that a bad result text
			// is caught below.
			if (item == null || item.isEmpty() || result == null) return false;
			ExtStatus r = getExpectedResult();
			// A rule without an indicator or a value is valid only when it expects OFF.
			if (targetIndicator == null || value == null) return r == ExtStatus.OFF;
			// Called only for its parse errors, which are caught below.
			getComparedValue();
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Override
	public String logMonitoringConfiguration() {
		return String.format("item=%s, targetIndicator=%s, value=%s, result=%s", item, targetIndicator, value, result);
	}

	@Override
	public String toMonitoringParameter() {
		return targetIndicator + "=" + value + "->" + result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MonitoredEntryImpl)) return false;
		MonitoredEntryImpl e = (MonitoredEntryImpl) o;
		// A null item makes the entry unequal to any object but itself. The result takes no part,
		// so two rules that differ only in their result are equal.
		return item != null && item.equalsIgnoreCase(e.getItem()) && Objects.equals(targetIndicator, e.getTargetIndicator())
				&& Objects.equals(value, e.value);
	}

	@Override
	public int hashCode() {
		// The item is lower-cased so that entries equal under equalsIgnoreCase get the same hash.
		return Objects.hash(item == null ? null : item.toLowerCase(), targetIndicator, value);
	}

	@Override
	public String toString() {
		return logMonitoringConfiguration();
	}
}
