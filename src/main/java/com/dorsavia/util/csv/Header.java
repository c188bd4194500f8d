/*
 * Maps column names to positions and holds one type per column; every type defaults to String when
 * none are given.
 */
package com.dorsavia.util.csv;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public class Header {
	private Map<String, Integer> index = new HashMap<String, Integer>();
	
	private final String[] columns;
	private final Class<?>[] types;
	
	public Header(String[] columns, Class<?>[] types) {
		this.columns = columns;
		if (types != null) 
			this.types = types;
		else {
			this.types = new Class<?>[columns.length];
			Arrays.fill(this.types, String.class);
		}
		
		// A repeated name maps to its last position, because later puts overwrite earlier ones.
		for (int i = 0; i < columns.length; i++) {
			index.put(columns[i], i);
		}
	}
	
	/**
	 * An unknown name throws NoSuchElementException when strict is true and returns -1 otherwise.
	 */
	public int getIndex(String name, boolean strict) {
		Integer idx = index.get(name);
		if (idx == null) {
			if (strict)
				throw new NoSuchElementException("No such column: " + name);
			else
				return -1;
		}
		return idx;
	}
	
	public String toString() {
		return Arrays.toString(columns);
	}

	public String[] getColumnNames() {
		return columns;
	}
	
	public Class<?>[] getColumnTypes() {
		return types;
	}
}
