/*
 * Immutable progress snapshot: current step out of total, with a text description.
 */
package com.dorsavia.launchutils;

public class ProgressInfo {

	public final int total;
	public final int current;
	public final String info;

	public ProgressInfo(int total, int current, String info) {
		this.total = total;
		this.current = current;
		this.info = info;
	}
}
