/*
 * Exposes an item's identifier as a long.
 */
package com.dorsavia.fmk2.util;

public interface HasLongId {
	long getId();
}
