/*
 * Typed read access to fields addressed by int index, with presence and null checks and a getDbl
 * variant taking a default.
 */
package com.dorsavia.fmk2.util;

public interface HasReadableFields {
	public boolean hasField(int field);

	public Object get(int field);
	
	public int getInt(int field);
	public long getLng(int field);
	
	public double getDbl(int field);
	public double getDbl(int field, double defVal);

	
	public char getChar(int field);
	public String getStr(int field);

	public boolean getBool(int field);
	public byte getByte(int field);
	
	public boolean isNull(int field);
}
