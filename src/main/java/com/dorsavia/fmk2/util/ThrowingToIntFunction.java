/*
 * Lets a lambda that throws checked exceptions be used as a ToIntFunction.
 */
package com.dorsavia.fmk2.util;

import java.util.function.ToIntFunction;

public interface ThrowingToIntFunction<T> extends ToIntFunction<T> {
	
	@Override
	default int applyAsInt(T t) {
		try {
			return applyThrows(t);
		} catch (Exception e) {
			ExceptUtils.throwAsUnchecked(e);
			// The compiler needs a value here; 0 is returned only if throwAsUnchecked returns
			// normally.
			return 0;
		}
	}
	
	int applyThrows(T t) throws Exception;
	
	
	static <T> ToIntFunction<T> of(ThrowingToIntFunction<T> toWrap) {
		return toWrap;
	}
}
