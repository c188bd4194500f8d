/*
 * Checked exception carrying the query that matched no resource; the no-argument constructor
 * leaves query and message null.
 */
package com.dorsavia.soa.resfind.util;

import com.dorsavia.soa.resfind.ResourceQuery;

public class NoResourceFoundException extends Exception {
	private ResourceQuery query;

	public NoResourceFoundException(ResourceQuery query) {
		super("No resource found for query " + query);
		this.query = query;
	}

	public NoResourceFoundException() {
		super();
	}

	public ResourceQuery getQuery() {
		return query;
	}
}
