/*
 * Holds one parsed row's cells with the header used to look them up by name; out-of-range indexes
 * and unknown names read as null.
 */
package com.dorsavia.util.csv;

import com.dorsavia.util.Check;

import java.util.Arrays;

public class Row {
	private final Header header;
	private final String[] data;
	
	public Row(Header header, String[] data) {
		this.header = header;
		this.data = Check.notNull("CSV row data", data);
	}
	
	public String getString(String name) {
		return get(header.getIndex(name, false));
	}
	
	public String get(int index) {
		if (index >= 0 && index < data.length)
			return data[index];
		else
			return null;
	}
	
	/**
	 * A null or empty cell returns def; other text goes to Integer.parseInt, which throws
	 * NumberFormatException on non-numeric text.
	 */
	public int getInt(int index, int def) {
		String s = get(index);
		if (s == null || s.length() == 0) return def;
		else return Integer.parseInt(s);
	}

	public long getLong(int index, long def) {
		String s = get(index);
		if (s == null || s.length() == 0) return def;
		else return Long.parseLong(s);
	}


	public int size() {
		return data.length;
	}
	
	@Override
	public int hashCode() {
		return Arrays.hashCode(data);
	}

	/**
	 * Equality and hash use only the cell values, so rows under different headers can be equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null) return false;
		return obj instanceof Row && Arrays.equals(data, ((Row)obj).data);
	}

	@Override
	public String toString() {
		return Arrays.toString(data);
	}
}
