package com.dorsavia.fmk2.util.monitor.extractor;

import com.dorsavia.fmk2.util.monitor.Extractor;
import com.dorsavia.fmk2.util.monitor.IndicatorCache;

import java.util.Map;

/**
 * Extractor that only generate its data one time
 * 
 * 
 */
public class StaticDataExtractor implements Extractor {

	private boolean alreadySent;
	private Map<String,Object> data;

	/**
	 * Build an extractor with a set of data
	 * @param data
	 */
	public StaticDataExtractor(Map data) {
		// The map is kept by reference and not copied.
		this.data = data;
	}

	/**
	 * Send data to the cache
	 */
	@Override
	public void extract(IndicatorCache cache) {
		// Data is pushed only on the first call. Later changes to the map are never sent.
		if(alreadySent)
			return;

		data.forEach((k,v) -> cache.update(k, v));
		
		alreadySent = true;
	}
}
