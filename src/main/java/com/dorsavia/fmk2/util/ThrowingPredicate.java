/*
 * Lets a test that throws checked exceptions be used as a Predicate; test passes any Exception
 * through ExceptUtils.rethrow, and of only retypes it.
 */
package com.dorsavia.fmk2.util;

import java.util.function.Predicate;

@FunctionalInterface
public interface ThrowingPredicate<T> extends Predicate<T> {
	boolean testThrows(T t) throws Exception;
	
	@Override
	default boolean test(T t) {
		try {
			return testThrows(t);
		} catch (Exception e) {
			throw ExceptUtils.rethrow(e);
		}
	}
	
	static <T> Predicate<T> of(ThrowingPredicate<T> predicate) {
		return predicate;
	}
}
