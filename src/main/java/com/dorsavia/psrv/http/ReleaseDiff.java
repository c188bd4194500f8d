/*
 * Maps organisation and package ids to version lists, kept in insertion order.
 */
package com.dorsavia.psrv.http;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ReleaseDiff {
	public Map<String, List<String>> orgs = new LinkedHashMap<>();
	public Map<String, List<String>> packages = new LinkedHashMap<>();
}
