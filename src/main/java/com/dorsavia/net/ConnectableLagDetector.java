package com.dorsavia.net;

import com.dorsavia.util.PropertyInfo;
import com.dorsavia.util.SingleShotLagDetector;

/**
 * Class used to handle Connectables thread stack dumps
 * in case of connection lag.
 * <p>
 * A default delay is watched before generating the thread stack dump.
 * <p>
 * If the connection is established before the delay then nothing is dumped.
 * <p>
 * The "conLag" prefix is used for the "delay" and "allStacks" properties
 * 
 * @see SingleShotLagDetector
 */
public class ConnectableLagDetector extends SingleShotLagDetector {

	/** SingleShotLagDetector delay property */
	public static final PropertyInfo DELAY = PropertyInfo.PIB
			.duration("conLag.delay")
			.desc("Specifies after which maximum delay thread stacks must be "
					+ "dumped if the connection is not established. "
					+ "Set value '0' to disable.").def("1m");

	/** SingleShotLagDetector allStacks property */
	public static final PropertyInfo ALL_STACKS = PropertyInfo.PIB
			.bool("conLag.allStacks", false)
			.desc("Specifies whether all active threads' stacks must be dumped. By "
					+ "default, only the stack of the connecting thread will be "
					+ "dumped.");

	/**
	 * ConnectableLagDetector constructor.
	 * 
	 * @param con
	 *            Connectable
	 * @param delay
	 *            long : ms
	 * @param allStacks
	 *            boolean
	 * @see SingleShotLagDetector
	 */
	public ConnectableLagDetector(Connectable con, long delay, boolean allStacks) {
		// The message names the connectable through its toString, and the delay is in
		// milliseconds. Nothing is watched until the caller arms the timer.
		super(delay, allStacks, "Connection " + con + " not established");
		// The property names in this text must stay in step with DELAY and ALL_STACKS, or the
		// advice points at settings that are never read.
		setAdditionalMessage("THIS IS JUST A WARNING: "
				+ "lag detection settings can be adjusted with the "
				+ "following connection properties: "
				+ "conLag.allStacks=<true|false> "
				+ "and conLag.delay=<duration> (eg. 2m, 30s, ...) Use "
				+ "conLag.delay=0 to disable.\n");
		// call to armTimer() should done explicitly by the caller class
		// to start watching
	}

}
