/*
 * Maps the public int and byte constants of a class, skipping names that begin with an underscore,
 * between their values and labels. Each label comes from a Label annotation or else from the field
 * name. toInt maps label to value, and toStr is an array indexed by value plus offset.
 */
package com.dorsavia.fmk2.util;

import com.dorsavia.util.ExceptionUtils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class TypeConverter {
	private final String[] toStr;
	private final Map<String, Integer> toInt;
	private final int offset;
	private final int invalid;
	
	public TypeConverter(Class<?> constantClass, int invalid) {
		this.invalid = invalid;
		int minVal = Integer.MAX_VALUE;
		int maxVal = Integer.MIN_VALUE;
		toInt = new HashMap<>();
		
		for (Field f : constantClass.getFields()) {
			if (!f.getName().startsWith("_") && (f.getType() == Integer.TYPE || f.getType() == Byte.TYPE)) {
				try {
					int val = f.getInt(null);
					toInt.put(getLabel(f), val);
					minVal = Math.min(val, minVal);
					maxVal = Math.max(val, maxVal);
				} catch (Exception e) {
					throw ExceptionUtils.asRuntime(e);
				}
			}
		}
		
		// Values -1, 0 and 5 give length 7 and offset 1, so 5 sits at index 6; widely spread
		// values give a large array that is mostly null, and when two labels share a value only
		// one is kept here.
		toStr = new String[maxVal - minVal + 1];
		offset = -minVal;
		for (Map.Entry<String, Integer> e : toInt.entrySet()) toStr[e.getValue() + offset] = e.getKey();
	}
	
	private String getLabel(Field f) {
		Label label = f.getAnnotation(Label.class);
		
		if (label != null) return label.value();
		else return f.getName();
	}
	
	public String toString(int type) {
		String typeStr = null;
		
		try {
			// An index outside the array throws and the exception is swallowed, so values out of
			// range and values in gaps both come back as decimal text.
			typeStr = toStr[type + offset];
		} catch (Exception e) {
		}
		
		if (typeStr == null) return Integer.toString(type);
		else return typeStr;
	}
	
	public int toInt(String str) {
		Integer type = toInt.get(str);
		
		if (type != null) return type.intValue();
		else {
			// Characters up to '9' include digits and signs, so "-3" is parsed while "abc" gives
			// invalid.
			if (str != null && str.length() > 0 && str.charAt(0) <= '9') {
				try {
					return Integer.parseInt(str);
				} catch (NumberFormatException e) {
				}
			}
			
			return invalid;
		}
	}
	
	public int getInvalidValue() {
		return invalid;
	}
	
	public int getMaxValue() {
		return toStr.length - offset - 1;
	}
	
	public int getMinValue() {
		return -offset;
	}
	
	public void visitAll(BiConsumer<Integer, String> consumer) {
		for (int i = 0; i < toStr.length; i++) {
			if (toStr[i] != null) {
				consumer.accept(i - offset, toStr[i]);
			}
		}
	}
	
	@Target({ElementType.FIELD})
	@Retention(RetentionPolicy.RUNTIME)
	public @interface Label {
		String value();
	}
}
