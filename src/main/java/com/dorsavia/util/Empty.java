/*
 * Provides shared zero-length arrays, immutable empty collections and a no-op Runnable. array()
 * caches one empty array per component class: it checks the map, builds a zero-length array on a
 * miss and stores it with putIfAbsent.
 */
package com.dorsavia.util;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class Empty {
	private Empty() {}

	public final static Runnable RUNNABLE = new Runnable() {
		@Override
		public void run() {	
		}
		
	};
	
	
	public final static Set SET = Collections.emptySet();
	public final static List LIST = Collections.emptyList();
	public final static Map MAP = Collections.emptyMap();
	public final static Iterator ITERATOR = SET.iterator();
	public final static Object[] OBJECT_ARRAY = new Object[0];
	public final static int[] INT_ARRAY = new int[0];
	public final static byte[] BYTE_ARRAY = new byte[0];
	public final static String[] STRING_ARRAY = new String[0];
	public final static long[] LONG_ARRAY = new long[0];

	private static final ConcurrentMap<Class<?>, Object> EMPTY_ARRAYS = new ConcurrentHashMap<Class<?>, Object>();

	public static final <T> T[] array(final Class<T> cls) {
		Object res = EMPTY_ARRAYS.get(cls);
		if (res==null) {
			// If two threads miss at once, each builds its own array; putIfAbsent keeps the first,
			// and this call returns its own, which is still empty and of the right type.
			EMPTY_ARRAYS.putIfAbsent(cls, res = Array.newInstance(cls, 0));
		}
		return (T[]) res;
	}

	
}
