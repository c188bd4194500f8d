/*
 * Answers DownloadMeta lookups from a string map keyed by the constant's name; a null map or
 * absent key gives null.
 */
package com.dorsavia.launchutils;

import java.util.Map;

public class MapDownloadMeta implements DownloadMeta {

	private final Map<String,String> map;

	public MapDownloadMeta(Map<String,String> map) {
		this.map = map;
	}

	@Override
	public String get(Key key) {
		return map == null? null : map.get(key.name());
	}
}
