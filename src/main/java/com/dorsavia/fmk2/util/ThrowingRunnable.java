/*
 * Lets a throwing lambda serve as a Runnable; an Exception from runThrows goes through
 * ExceptUtils.rethrow.
 */
package com.dorsavia.fmk2.util;

@FunctionalInterface
public interface ThrowingRunnable extends Runnable {
	void runThrows() throws Exception;
	
	@Override
	default void run() {
		try {
			runThrows();
		} catch (Exception e) {
			throw ExceptUtils.rethrow(e);
		}
	}
}
