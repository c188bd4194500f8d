/*
 * Lets a lambda that throws checked exceptions serve as a Function: apply returns applyThrows'
 * result, and any Exception goes through ExceptUtils.rethrow.
 */
package com.dorsavia.fmk2.util;

import java.util.function.Function;

@FunctionalInterface
public interface ThrowingFunction<T, R> extends Function<T, R> {
	R applyThrows(T t) throws Exception;
	
	@Override
	default R apply(T t) {
		try {
			return applyThrows(t);
		} catch (Exception e) {
			throw ExceptUtils.rethrow(e);
		}
	}
}
