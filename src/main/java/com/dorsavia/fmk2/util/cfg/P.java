package com.dorsavia.fmk2.util.cfg;

import java.io.File;

/**
 * Factory methods for the common property types.<br>
 * <br>
 * get() method of a property takes a Config param. If null is passed the default<br>
 * value of the property is returned.<br>
 */
public class P {

	/**
	 * Every factory here without an explicit flag or default creates an optional property.
	 */
	public static ListPty list(String name) {
		return new ListPty( name, false);
	}
	public static StringPty str(String name) {
		return new StringPty(name, false);
	}
	public static TextPty text(String name) {
		return new TextPty(name, false);
	}
	public static StringPty str(String name,boolean required) {
		return new StringPty(name, required);
	}
	public static StringPty str(String name, String deflt) {
		return new StringPty(name, deflt);
	}
	public static BoolPty bool(String name) {
		return new BoolPty(name, false);
	}
	public static IntPty integer(String name) {
		return new IntPty(name, false);
	}
	public static IntPty integer(String name, boolean required) {
		return new IntPty(name, required);
	}
	/**
	 * The int default is kept as text and parsed again on each read without a config.
	 */
	public static IntPty integer(String name, int deflt) {
		return new IntPty(name, deflt);
	}
	public static FilePty file(String name) {
		return new FilePty(name, false);
	}
	public static FilePty file(String name, File deflt) {
		return new FilePty(name, deflt);
	}
	/**
	 * Use the builder for settings beyond name, required flag and default.
	 */
	public static PtyBuilder p(String name) {
		return new PtyBuilder(name);
	}
	
}
