package com.dorsavia.fmk2.util.monitor;

/**
 * Generate indicators in the monitor
 * 
 * Be aware that this method is called frequently, 
 * so please avoid costly operations here.
 * 
 * 
 */
public interface Extractor {
	/**
	 * This method is called at regular intervals (see {@link MonitorManager} )  to 
	 * add its updates in cache
	 * @param cache Cache where updates must be added
	 */
	void extract(IndicatorCache cache);
}
