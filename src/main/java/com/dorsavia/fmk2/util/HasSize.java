package com.dorsavia.fmk2.util;

/**
 * for memory sized objects
 */
public interface HasSize {
	/**
	 * Reports the size as a long, so values beyond the int range fit.
	 */
	long getSize();
}
