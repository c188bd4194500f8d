/*
 * Lets a lambda that throws checked exceptions be used as a Consumer: accept calls acceptThrows
 * and passes any Exception to ExceptUtils.throwAsUnchecked.
 */
package com.dorsavia.fmk2.util;

import java.util.function.Consumer;

@FunctionalInterface
public interface ThrowingConsumer<T> extends Consumer<T> {
	void acceptThrows(T t) throws Exception;
	
	@Override
	default void accept(T t) {
		try {
			acceptThrows(t);
		} catch (Exception e) {
			ExceptUtils.throwAsUnchecked(e);
		}
	}
	
	static <T> Consumer<T> as(ThrowingConsumer<T> tc) {
		return of(tc);
	}
	
	static <T> Consumer<T> of(ThrowingConsumer<T> tc) {
		return tc;
	}
}
