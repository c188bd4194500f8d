/*
 * Holds a local start time, a remote time and a local final time from one exchange, and derives
 * round-trip time and clock offset from them. Every derived getter recomputes from the current
 * fields, so setters change later results.
 */
package com.dorsavia.soa.impl;

import com.dorsavia.soa.ClockInfo;

public class ClockInfoImpl implements ClockInfo {
	private long finalTimestamp;
	private long localTimestamp;
	private long remoteTimestamp;
	private static final int MILLIS_TO_NANOS = 1000000;

	public ClockInfoImpl() {
	}

	public ClockInfoImpl(long finalTimestamp, long localTimestamp, long remoteTimestamp) {
		this.finalTimestamp = finalTimestamp;
		this.localTimestamp = localTimestamp;
		this.remoteTimestamp = remoteTimestamp;
	}

	public void setFinalTimestamp(long finalTimestamp) {
		this.finalTimestamp = finalTimestamp;
	}

	public void setLocalTimestamp(long localTimestamp) {
		this.localTimestamp = localTimestamp;
	}

	public void setRemoteTimestamp(long remoteTimestamp) {
		this.remoteTimestamp = remoteTimestamp;
	}

	@Override
	public long getLocalTimestamp() {
		return this.localTimestamp;
	}

	@Override
	public long getLocalTimestampMillis() {
		// Integer division truncates, so a stored 1,999,999 reads as 1 millisecond; the raw
		// getters keep full precision.
		return this.localTimestamp / MILLIS_TO_NANOS;
	}

	@Override
	public long getRemoteTimestamp() {
		return this.remoteTimestamp;
	}

	@Override
	public long getRemoteTimestampMillis() {
		return this.remoteTimestamp / MILLIS_TO_NANOS;
	}

	@Override
	public long getFinalTimestamp() {
		return this.finalTimestamp;
	}

	@Override
	public long getFinalTimestampMillis() {
		return this.finalTimestamp / MILLIS_TO_NANOS;
	}

	public long getPing() {
		// Round trip from the local start to the final time; negative if the final timestamp is
		// earlier than the local one.
		return this.finalTimestamp - this.localTimestamp;
	}

	public double getPingMillis() {
		// Floating-point division keeps the fractions that the long Millis getters drop, e.g.
		// 1,500,000 gives 1.5.
		return (double) getPing() * 1.0 / 1E06;
	}

	public long getEstimatedClockDiff() {
		// Assumes the remote reading was taken halfway through the round trip. Example: local
		// 1,000,000,000, remote 1,500,000,000 and final 1,200,000,000 give ping 200,000,000 and
		// diff 500,000,000 - 100,000,000 = 400,000,000, that is 400 ms.
		return this.remoteTimestamp - this.localTimestamp - this.getPing() / 2;
	}

	public double getEstimatedClockDiffMillis() {
		return (double) getEstimatedClockDiff() * 1.0 / 1E06;
	}

	@Override
	public String toString() {
		return "ClockInfoImpl{" +
				"finalTimestamp=" + getFinalTimestamp() +
				", localTimestamp=" + getLocalTimestamp() +
				", remoteTimestamp=" + getRemoteTimestamp() +
				", estimated diff=" + getEstimatedClockDiff() +
				", ping(ms)=" + getPingMillis() +
				'}';
	}
}
