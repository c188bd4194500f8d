/*
 * Lets a lambda that throws checked exceptions serve as a BiConsumer: accept calls acceptThrows
 * and throws whatever ExceptUtils.rethrow returns for an Exception, while Errors pass untouched.
 */
package com.dorsavia.fmk2.util;

import java.util.function.BiConsumer;

@FunctionalInterface
public interface ThrowingBiConsumer<T, U> extends BiConsumer<T, U> {
	void acceptThrows(T t, U u) throws Exception;
	
	@Override
	default void accept(T t, U u) {
		try {
			acceptThrows(t, u);
		} catch (Exception e) {
			throw ExceptUtils.rethrow(e);
		}
	}
}
