/*
 * Exposes an item's identifier as an int.
 */
package com.dorsavia.fmk2.util;

public interface HasIntId {
	int getId();
}
