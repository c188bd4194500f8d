/*
 * Subscription whose id set can be changed; both default methods do nothing.
 */
package com.dorsavia.fmk2.util;

public interface IdSubscription extends Subscription {
	default void addIds(long... ids) {}
	default void removeIds(long... ids) {}
}
