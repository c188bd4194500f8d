/*
 * Lets a lambda that throws checked exceptions serve as a BiFunction: apply returns applyThrows'
 * result, and any Exception is thrown through ExceptUtils.rethrow, while Errors pass untouched.
 */
package com.dorsavia.fmk2.util;

import java.util.function.BiFunction;

@FunctionalInterface
public interface ThrowingBiFunction<T, U, R> extends BiFunction<T, U, R> {
	R applyThrows(T t, U u) throws Exception;
	
	@Override
	default R apply(T t, U u) {
		try {
			return applyThrows(t, u);
		} catch (Exception e) {
			throw ExceptUtils.rethrow(e);
		}
	}
}
