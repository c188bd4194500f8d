/*
 * Lets a throwing lambda serve as a Supplier: get returns getThrows' value, and any Exception goes
 * through ExceptUtils.rethrow.
 */
package com.dorsavia.fmk2.util;

import java.util.function.Supplier;

@FunctionalInterface
public interface ThrowingSupplier<T> extends Supplier<T> {
	T getThrows() throws Exception;
	
	@Override
	default T get() {
		try {
			return getThrows();
		} catch (Exception e) {
			throw ExceptUtils.rethrow(e);
		}
	}
}
