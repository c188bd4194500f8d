/*
 * Typed write access to fields addressed by int index, plus delete to remove a field.
 */
package com.dorsavia.fmk2.util;

public interface HasWritableFields {
	
	public void setInt(int field, int value);
	public void setByte(int field, byte value);
	public void setLng(int field, long value);
	public void setChar(int field, char value);
	public void setDbl(int field, double value);
	public void setStr(int field, String value);
	public void setBool(int field, boolean value);
	public void setObj(int field, Object value);
	
	public void delete(int field);
	
}
