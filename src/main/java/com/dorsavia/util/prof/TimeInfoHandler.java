package com.dorsavia.util.prof;

/**
 * Interface used by profilers - {@link #handle(TimeInfo, String)} method is called to handle the completed timeInfo.
 */
public interface TimeInfoHandler {

	/**
	 * Handle the finished transaction, the timeInfo.
	 *
	 * @param timeInfo finished TimeInfo
	 * @param category category of the TimeInfo
	 */
	void handle(TimeInfo timeInfo, String category) throws Exception;
}
