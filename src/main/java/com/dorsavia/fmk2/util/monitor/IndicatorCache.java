package com.dorsavia.fmk2.util.monitor;

/**
 * Provide a way to update indicators. This cache provides a smart detection of changes
 *
 * Indicators are kept as (key,value) pairs. Only the values that changed since the last
 * flush are sent to the {@link Sink} when {@link #flushChanges(Sink)} is called.
 *
 *
 */

public interface IndicatorCache {
	/**
	 * Set a value as double to the cache.
	 *
	 * Value is not updated if not changed from previous value
	 *
	 * @param indicator the indicator to set with its value
	 * @param value that we wanna associate to the Indicator specified
	 */
	void updateDouble(String indicator, double value);

	/**
	 * Set a value as long to the cache.
	 *
	 * Value is not updated if the same
	 *
	 * @param indicator the indicator to set with its value
	 * @param value that we wanna associate to the Indicator specified
	 */
	void updateLong(String indicator, long value);

	/**
	 * Set a value as long to the cache.
	 *
	 * Value is not updated if less than minPct% update
	 *
	 * @param indicator the indicator to set with its value
	 * @param value that we wanna associate to the Indicator specified
	 * @param minPct minimum % of change to be used to consider the value changed
	 */
	void updateLong(String indicator, long value, long minPct);

	/**
	 * Set a value as int to the cache.
	 *
	 * Value is not updated if the same
	 *
	 * @param indicator the indicator to set with its value
	 * @param value that we wanna associate to the Indicator specified
	 */
	void updateInt(String indicator, int value);

	/**
	 * Set a value as Object to the cache (can be used to change static values of an indicator or to send a string)
	 *
	 * Value is not updated if the same
	 *
	 * @param indicator the indicator to set with its value
	 * @param value that we wanna associate to the Indicator specified
	 */
	void update(String indicator, Object value);

	/**
	 * Read an indicator value.
	 * @param indicator the indicator to read
	 * @return The value as int, or -1 if no indicator available
	 */
	int getInt(String indicator);

	/**
	 * Send changed values to the Sink using the sink interface
	 * @param sink to send to
	 */
	void flushChanges(Sink sink);
}
