package com.dorsavia.fmk2.util.cfg;

/**
 * An annotation to specify the METADATA of a FMKBean Property
 *
 */
public @interface GUI {
	
	
}
